package dravedor.erp.gotmodel.form;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.Objects;

/**
 * Form代理，在Form的afterInit、Radio插件选择、激活记录时先于Form执行，
 * 其返回的指令汇总到本次请求的代理上下文中（{@link #getProxyContext()}）。<br>
 * 代理由{@link DravedorFormProxyManager}提供，子类按需覆写对应方法，返回null表示不追加指令
 */
public abstract class DravedorFormProxy {

	private static final String PROXY_CONTEXT_KEY = "Dravedor_Form_Proxy_Context";

	/**
	 * 获取本次请求的代理上下文，按请求的TraceId区分，每个请求得到新的上下文
	 */
	public static ProxyContext getProxyContext() {
		String traceId = ThreadLocalManager.getTraceId();
		ProxyContext proxyContext = (ProxyContext) ThreadLocalManager.getProperty(PROXY_CONTEXT_KEY);
		if (proxyContext == null || !Objects.equals(proxyContext.traceId, traceId)) {
			proxyContext = new ProxyContext(traceId);
			ThreadLocalManager.setProperty(PROXY_CONTEXT_KEY, proxyContext);
		}
		return proxyContext;
	}

	/**
	 * Form的afterInit之前执行
	 */
	public CommandResult afterInit(GOT_Form formEntity, CommandArg arg) {
		return null;
	}

	/**
	 * Radio插件选择选项时，Form的pluginRadioItemSelect_xxx之前执行
	 */
	public CommandResult radioItemSelect(GOT_Form.FormDesign.FormItem_Plugin radioPluginFormItem, CommandArg arg) {
		return null;
	}

	/**
	 * 数据源激活记录时，数据源的activeRecord之前执行
	 */
	public CommandResult activeRecord(GOT_Form.FormDataSourceRoot formDataSourceRoot, CommandArg arg) {
		return null;
	}

	/**
	 * 单次请求的代理上下文
	 */
	public static final class ProxyContext {

		private final String traceId;

		private final CommandResult commandResult = new CommandResult();

		private ProxyContext(String traceId) {
			this.traceId = traceId;
		}

		/**
		 * 本次请求中各代理返回的指令
		 */
		public CommandResult getCommandResult() {
			return commandResult;
		}
	}
}
