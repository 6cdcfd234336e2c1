package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;

/**
 * 文件帮助类：在commons-io的FileUtils基础上增加XML文档读取和系统临时目录
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	private static volatile File tempDirectory;

	/**
	 * 读取XML文件为dom4j文档
	 *
	 * @param file XML文件
	 * @return dom4j文档
	 */
	public static Document readFileToDocument(File file) {
		try {
			SAXReader reader = new SAXReader();
			reader.setEncoding("UTF-8");
			return reader.read(file);
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析XML文件错误：%s", file.getAbsolutePath()), e);
		}
	}

	/**
	 * 解析XML文本为dom4j文档
	 *
	 * @param xmlText XML文本
	 * @return dom4j文档
	 */
	public static Document parseStringToDocument(String xmlText) {
		try {
			return DocumentHelper.parseText(xmlText);
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析XML文本错误", e);
		}
	}

	/**
	 * 获取系统临时目录：服务器启动时设置的临时目录，未设置时为java.io.tmpdir
	 */
	public static File getTempDirectory() {
		File directory = tempDirectory;
		if (directory == null) {
			return org.apache.commons.io.FileUtils.getTempDirectory();
		}
		return directory;
	}

	/**
	 * 设置系统临时目录
	 */
	public static void setTempDirectory(File directory) {
		tempDirectory = directory;
	}
}
