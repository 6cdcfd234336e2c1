package dravedor.erp.framework.exception;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 异常处理链：按添加顺序依次调用异常处理器，每个处理器的结果交给下一个处理器
 */
public class ExceptionHandlerChain implements ExceptionHandler {

	private List<ExceptionHandler> handlers = new CopyOnWriteArrayList<ExceptionHandler>();

	public void addHandler(ExceptionHandler handler) {
		handlers.add(handler);
	}

	@Override
	public Exception handleException(Exception exception) {
		Exception result = exception;
		for (ExceptionHandler handler : handlers) {
			result = handler.handleException(result);
		}
		return result;
	}
}
