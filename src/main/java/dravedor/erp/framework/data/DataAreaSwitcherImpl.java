package dravedor.erp.framework.data;

import dravedor.erp.framework.logging.Logger;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 账套切换器：在当前线程中记录正在使用的账套（可嵌套），开始与结束成对出现
 */
public class DataAreaSwitcherImpl implements DataAreaSwitcher {
	private static Logger log = Logger.getLogger(DataAreaSwitcherImpl.class);

	private final String key;
	private final ThreadLocal<Deque<String>> usingDataAreas = ThreadLocal.withInitial(ArrayDeque::new);

	public DataAreaSwitcherImpl(String key) {
		this.key = key;
	}

	@Override
	public void startUsingDataArea(String dataArea) {
		usingDataAreas.get().push(dataArea);
	}

	@Override
	public void endUsingDataArea(String dataArea) {
		Deque<String> stack = usingDataAreas.get();
		if (!dataArea.equals(stack.peek())) {
			log.warn(String.format("账套切换器【%s】结束使用的账套【%s】与当前正在使用的账套【%s】不一致", key, dataArea, stack.peek()));
		}
		stack.removeFirstOccurrence(dataArea);
		if (stack.isEmpty()) {
			usingDataAreas.remove();
		}
	}
}
