package dravedor.erp.gotmodel.util;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.BaseFont;

import java.io.IOException;

/**
 * PDF（iText）帮助类
 */
public final class PDFUtils {

	private PDFUtils() {
	}

	/**
	 * 获取一个新的iText字体（调用方会修改字体大小和样式，因此每次返回新对象）；使用支持中文的宋体STSong-Light（itext-asian），否则中文会被丢弃
	 */
	public static Font getFont(String fontName) throws DocumentException, IOException {
		return new Font(BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED));
	}
}
