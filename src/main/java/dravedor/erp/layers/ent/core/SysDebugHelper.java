package dravedor.erp.layers.ent.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.fastjson.FastJsonUtils;
import dravedor.erp.framework.logging.Logger;

import java.util.Arrays;

/**
 * ent层的系统调试辅助类：在调试模式（general-configuration的dravedor.framework.core.debug=true）下把客户端调用、
 * 记录变更和HQL写到debug日志
 */
public class SysDebugHelper extends dravedor.erp.framework.core.SysDebugHelper {
	private static final Logger logger = Logger.getLogger(SysDebugHelper.class);

	@Override
	public void clientCallIn(Object jsonLobjs, boolean encoding) {
		if (FrameworkEnvironment.isDebug()) {
			logger.debug(String.format("客户端调用：%s", FastJsonUtils.toJSONString(jsonLobjs)));
		}
	}

	@Override
	public void clientCallOut(Object result) {
		if (FrameworkEnvironment.isDebug()) {
			if (result instanceof Throwable) {
				logger.debug("客户端调用异常", (Throwable) result);
			} else {
				logger.debug(String.format("客户端调用结果：%s", result));
			}
		}
	}

	@Override
	public void recordInsert(Object jsonLobjs) {
		if (FrameworkEnvironment.isDebug()) {
			logger.debug(String.format("插入记录：%s", jsonLobjs));
		}
	}

	@Override
	public void recordUpdate(Object jsonLobjs) {
		if (FrameworkEnvironment.isDebug()) {
			logger.debug(String.format("更新记录：%s", jsonLobjs));
		}
	}

	@Override
	public void recordDelete(Object jsonLobjs) {
		if (FrameworkEnvironment.isDebug()) {
			logger.debug(String.format("删除记录：%s", jsonLobjs));
		}
	}

	@Override
	public void hql(String hql, Object... values) {
		if (FrameworkEnvironment.isDebug()) {
			logger.debug(String.format("HQL：%s，参数：%s", hql, Arrays.toString(values)));
		}
	}

	@Override
	public void webException(Exception e) {
		if (FrameworkEnvironment.isDebug()) {
			logger.debug("Web请求异常", e);
		}
	}

	@Override
	public void anyCutIn(String caseName, Object... args) {
		if (FrameworkEnvironment.isDebug()) {
			logger.debug(String.format("%s：%s", caseName, Arrays.toString(args)));
		}
	}
}
