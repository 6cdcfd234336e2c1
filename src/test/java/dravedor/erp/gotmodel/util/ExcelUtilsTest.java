package dravedor.erp.gotmodel.util;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** An .xlsx of two sheets (merged, filled, bold, bordered cells, Chinese text) becomes a PDF with one table per sheet
 * (numbers and formulas as formatted). */
public class ExcelUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void convertsEachSheetToATable() throws Exception {
		File excel = folder.newFile("prices.xlsx");
		File pdf = folder.newFile("prices.pdf");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(excel)) {
			Font bold = workbook.createFont();
			bold.setBold(true);
			CellStyle title = workbook.createCellStyle();
			title.setFont(bold);
			title.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
			title.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			CellStyle boxed = workbook.createCellStyle();
			boxed.setBorderBottom(BorderStyle.THIN);
			boxed.setBorderTop(BorderStyle.THICK);
			CellStyle money = workbook.createCellStyle();
			money.setDataFormat(workbook.createDataFormat().getFormat("0.00"));

			Sheet prices = workbook.createSheet("Prices");
			prices.createRow(0).createCell(0).setCellValue("Price list");
			prices.getRow(0).getCell(0).setCellStyle(title);
			// The title is merged across columns A to C, the width of the three header cells.
			prices.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
			Row head = prices.createRow(1);
			String[] names = { "Item", "Qty", "Price" };
			for (int i = 0; i < names.length; i++) {
				head.createCell(i).setCellValue(names[i]);
				head.getCell(i).setCellStyle(boxed);
			}
			Row line = prices.createRow(2);
			line.createCell(0).setCellValue("螺栓 Bolt");
			line.createCell(1).setCellValue(3);
			line.createCell(2).setCellValue(1.5);
			line.getCell(2).setCellStyle(money);

			Row total = workbook.createSheet("Summary").createRow(0);
			total.createCell(0).setCellValue("Total");
			// 3 × 1.5 = 4.5, shown as 4.50 through the 0.00 format.
			total.createCell(1).setCellFormula("Prices!B3*Prices!C3");
			total.getCell(1).setCellStyle(money);
			workbook.write(out);
		}

		ExcelUtils.convertToPDF(excel, pdf);

		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		try {
			// Both sheets' tables land on page 1. The 0.00 format turns 1.5 into 1.50, while the
			// unformatted 3 stays 3.
			assertEquals("Price list\nItem Qty Price\n螺栓 Bolt 3 1.50\nTotal 4.50", PdfTextExtractor.getTextFromPage(reader, 1));
			final Map<String, float[]> at = new HashMap<String, float[]>();
			final Map<String, Integer> modes = new HashMap<String, Integer>();
			new PdfReaderContentParser(reader).processContent(1, new RenderListener() {
				public void renderText(TextRenderInfo info) {
					// Records the x and y of each text's baseline start. A repeated text would
					// overwrite an earlier entry, but every text here is distinct.
					at.put(info.getText(), new float[] { info.getBaseline().getStartPoint().get(0), info.getBaseline().getStartPoint().get(1) });
					modes.put(info.getText(), info.getTextRenderMode());
				}
				public void beginTextBlock() {
				}
				public void endTextBlock() {
				}
				public void renderImage(ImageRenderInfo info) {
				}
			});
			// the title is filled yellow and bold, the header plain
			assertTrue(new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1).contains("1 1 0 rg"));
			assertEquals(2, (int) modes.get("Price list")); // the CJK font is made bold by fill and stroke
			// Render mode 0 is fill only, so the header text is not bold.
			assertEquals(0, (int) modes.get("Item"));
			// the first sheet's table has three equal columns, the second sheet's its own table of two
			float third = at.get("Qty")[0] - at.get("Item")[0];
			assertEquals(third, at.get("Price")[0] - at.get("Qty")[0], 0.5f);
			// The Summary table spans the same width with two columns, so each is 1.5 times as
			// wide as a Prices column.
			assertEquals(1.5f * third, at.get("4.50")[0] - at.get("Total")[0], 0.5f);
			assertEquals(at.get("Item")[0], at.get("Total")[0], 0.5f);
			// PDF y values grow upward, so a smaller y means the Summary table sits below the
			// price line.
			assertTrue(at.get("Total")[1] < at.get("螺栓 Bolt")[1]);
		} finally {
			reader.close();
		}
	}

	@Test
	public void convertsBooleanCellsAndABorderedCellMergedDownToTheLastRow() throws Exception {
		File excel = folder.newFile("checks.xlsx");
		File pdf = folder.newFile("checks.pdf");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(excel)) {
			CellStyle boxed = workbook.createCellStyle();
			boxed.setBorderBottom(BorderStyle.THIN);
			Sheet checks = workbook.createSheet("Checks");
			Row head = checks.createRow(0);
			head.createCell(0).setCellValue("Item");
			head.createCell(1).setCellValue("Done");
			Row line = checks.createRow(1);
			line.createCell(0).setCellValue("Bolt");
			line.getCell(0).setCellStyle(boxed);
			line.createCell(1).setCellValue(true);
			checks.createRow(2).createCell(1).setCellValue(false);
			// A2 is merged down to A3 on the last row, where no cell was created in column A.
			checks.addMergedRegion(new CellRangeAddress(1, 2, 0, 0));
			workbook.write(out);
		}

		ExcelUtils.convertToPDF(excel, pdf);

		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		try {
			String text = PdfTextExtractor.getTextFromPage(reader, 1);
			// Boolean cells are printed as TRUE and FALSE.
			assertTrue(text, text.contains("TRUE") && text.contains("FALSE") && text.contains("Bolt"));
		} finally {
			reader.close();
		}
	}
}
