/*
 * Builds serializable instructions for an iframe: either load a new address or call a named
 * function inside it. Each static factory puts one of the two constants in opr, so a receiver must
 * check opr before it knows whether arg holds an address or a function name.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 改变IFrame的属性和调用其中的方法.
 */
public class HtmlRefreshArg implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 改为链接地址. */
	public static final String CHANGE_URL = "changeURL";

	/** 调用IFrame中的方法. */
	public static final String CALL_IFRAMEM_METHOD = "callIFrameMethod";

	/** 操作类型. */
    public String opr;

	/** 参数. */
    public Object arg;

	/** IFrame方法的参数. */
	public Object[] iframeFuncArg;

	/** 是否增加客户端信息. */
	public boolean addClientInfo;

    /**
     * 改变iframe的链接地址.
     * @param url 传递到iframe的链接地址.
     * @return HtmlRefreshArg
     */
    public static HtmlRefreshArg changeURL(String url) {

        // Fields not set here keep their defaults: iframeFuncArg stays null and addClientInfo
        // stays false.
        HtmlRefreshArg refreshArg = new HtmlRefreshArg();
        refreshArg.opr = CHANGE_URL;
        refreshArg.arg = url;
        return refreshArg;
    }

    /**
     * 站点内使用iframe，调用iframe中的方法.
     * @param methodName 方法名
     * @param params 方法的参数
     * @return HtmlRefreshArg
     */
    public static HtmlRefreshArg callIFrameMethod(String methodName,
            Object[] params) {

        HtmlRefreshArg refreshArg = new HtmlRefreshArg();
        refreshArg.opr = CALL_IFRAMEM_METHOD;
        // Here arg holds the function name, and the call's parameters travel separately in
        // iframeFuncArg.
        refreshArg.arg = methodName;
        refreshArg.iframeFuncArg = params;
        return refreshArg;
    }
}
