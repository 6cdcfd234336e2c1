package dravedor.erp.framework.tools.io;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件上传管理器
 */
public interface FileUpLoadManager {

	/**
	 * 处理文件上传请求
	 */
	void proccess(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException;
}
