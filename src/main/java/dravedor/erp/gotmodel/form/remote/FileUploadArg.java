package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 文件上传参数
 */
public class FileUploadArg implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 上传文件的url. */
	public String url;

	/** 打开文件框的标题. */
	public String title = "";

	/** 打开文件框的描述. */
	public String info = "";

	/** 上传完成后需要调用的form命令. */
	public String callBack;

	public FileUploadArg(String url) {
		this.url = url;
	}

	public FileUploadArg(String url, String title, String info) {
		this.url = url;
		this.title = title;
		this.info = info;
	}
}
