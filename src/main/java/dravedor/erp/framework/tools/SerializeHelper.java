package dravedor.erp.framework.tools;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Java对象序列化
 */
public final class SerializeHelper {

	private SerializeHelper() {
	}

	/**
	 * 将对象序列化为字节数组，对象需要实现Serializable接口
	 */
	public static byte[] ObjectToByte(Object object) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try (ObjectOutputStream objectStream = new ObjectOutputStream(byteStream)) {
			objectStream.writeObject(object);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("对象序列化错误：%s", object.getClass().getName()), e);
		}
		return byteStream.toByteArray();
	}
}
