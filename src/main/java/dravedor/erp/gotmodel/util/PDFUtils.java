package dravedor.erp.gotmodel.util;

import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;

/**
 * PDF（iText）帮助类
 */
public final class PDFUtils {

	private PDFUtils() {
	}

	/**
	 * 按字体名称获取一个新的iText字体（调用方会修改字体大小和样式，因此每次返回新对象）；未登记的字体使用iText缺省字体
	 */
	public static Font getFont(String fontName) {
		return FontFactory.getFont(fontName);
	}
}
