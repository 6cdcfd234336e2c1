package dravedor.erp.framework.tools;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5摘要
 */
public final class MD5Helper {

	private MD5Helper() {
	}

	/**
	 * 计算MD5摘要，返回32位小写十六进制字符串
	 */
	public static String md5Hex(byte[] bytes) {
		return DigestUtils.md5Hex(bytes);
	}
}
