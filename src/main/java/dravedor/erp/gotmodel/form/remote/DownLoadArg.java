package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 文件下载参数.
 */
public class DownLoadArg implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 下载文件的url. */
	public String url;

	/** 客户端保存的文件名称. */
	public String fileName;
}
