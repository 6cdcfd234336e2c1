package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * XML文件的读写
 */
public final class FileIOXML {

	private FileIOXML() {
	}

	/**
	 * 读取XML文件
	 *
	 * @param path 文件路径
	 * @return dom4j文档
	 */
	public static Document loadDocument(String path) {
		return FileUtils.readFileToDocument(new File(path));
	}

	/**
	 * 以UTF-8编码、缩进格式保存XML文件
	 *
	 * @param path     文件路径
	 * @param document dom4j文档
	 */
	public static void saveDocument(String path, Document document) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("保存XML文件错误：%s", path), e);
		}
	}
}
