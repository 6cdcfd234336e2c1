/*
 * Converts an Excel workbook into a PDF, using POI to read the workbook and iText to write one
 * table per sheet. convertToPDF takes the page size and margins from the active sheet alone and
 * applies them to the whole document. It then passes each sheet to sheetToPdfTable, which turns
 * rows and cells into PdfPCells carrying spans, fill, alignment, font, borders and any image.
 * resolveBorderConflicts then drops one of two borders that meet on a shared edge. Fonts, row
 * heights and spacer heights all go through applyPrintScale, so the sheet's print scale shrinks or
 * enlarges the output.
 */
package dravedor.erp.gotmodel.util;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPRow;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelUtils {
	/**
	 * Used only for the debug message that reports each table's column count.
	 */
	private static Logger logger = LoggerFactory.getLogger(ExcelUtils.class);

	/**
	 * 将指定的Excel文件转换为PDF格式，并写入指定文件
	 * 
	 * @param excelFile 原始Excel文件
	 * @param pdfFile   生成的PDF文件
	 */
	public static void convertToPDF(File excelFile, File pdfFile) {
		// These four are declared outside the try so that the finally block can close whatever was
		// opened before a failure.
		InputStream excelStream = null;
		OutputStream pdfStream = null;
		Document pdfDocument = null;
		Workbook workbook = null;
		try {
			// 获取需要生成的pdf对应的流
			pdfStream = new FileOutputStream(pdfFile);
			excelStream = new FileInputStream(excelFile);

			// 使用POI读取Excel文件
			workbook = WorkbookFactory.create(excelStream);

			// 获取活动Sheet页的页边距
			Sheet activeSheet = workbook.getSheetAt(workbook.getActiveSheetIndex());

			// 左边距
			double leftMargin = activeSheet.getMargin((short) 0);
			// 右边距
			double rightMargin = activeSheet.getMargin((short) 1);
			// 上边距
			double topMargin = activeSheet.getMargin((short) 2);
			// 下边距
			double bottomMargin = activeSheet.getMargin((short) 3);
			// 页头边距
			double headerMargin = activeSheet.getMargin((short) 4);
			// 页脚边距
			double footerMargin = activeSheet.getMargin((short) 5);

			// 通过获取Excel对应的页面信息，获得PDF对应的页面信息
			Rectangle rectangle = getPageRectangle(activeSheet);

			// 构造PDF文档的相关信息
			pdfDocument = new Document();
			// The same rectangle, built from the active sheet's paper settings, is used for every
			// sheet in the workbook.
			pdfDocument.setPageSize(rectangle); // 设置页面大小
			// POI margin indexes 0 to 5 give left, right, top, bottom, header and footer margins
			// in inches. The header margin is added to the left side and the footer margin to the
			// bottom, then each sum is converted at 72 points per inch. For example, a left margin
			// of 0.7 plus a header margin of 0.3 gives 72 points.
			pdfDocument.setMargins(inchesToPoints(leftMargin + headerMargin), inchesToPoints(rightMargin),
					inchesToPoints(topMargin), inchesToPoints(bottomMargin + footerMargin));

			// 创建PDF的写入流
			PdfWriter pdfWriter = PdfWriter.getInstance(pdfDocument, pdfStream);
			pdfWriter.setPageSize(rectangle);

			// 打开PDF文档
			pdfDocument.open();

			// 循环逐页转换Sheet页
			int numberOfSheets = workbook.getNumberOfSheets();
			// Every sheet is added to the same document in workbook order, and no page break is
			// inserted between sheets.
			for (int i = 0; i < numberOfSheets; i++) {
				Sheet sheet = workbook.getSheetAt(i);

				// 转换Sheet为对应的PDF格式的表格
				PdfPTable pdfTable = sheetToPdfTable(sheet);

				// 写入PDF文档
				if (pdfTable != null) {
					// A sheet with no physical rows yields null and is left out of the document.
					pdfDocument.add(pdfTable);
				}
			}

			// 关闭PDF文档
			pdfDocument.close();
		} catch (Exception e) {
			// Any failure, checked or unchecked, is rethrown unchecked with its cause attached,
			// once the finally block has run.
			throw new RuntimeException("转换PDF失败", e);
		} finally {
			// 关闭Excel文件读取流
			if (excelStream != null) {
				try {
					// Close failures are ignored, so one stream that fails to close neither stops
					// the others from closing nor hides the original exception.
					excelStream.close();
				} catch (IOException e) {
				}
			}

			// 关闭PDF文件写出流
			if (pdfStream != null) {
				try {
					pdfStream.flush();
					pdfStream.close();
				} catch (IOException e) {
				}
			}

			// 关闭文档流
			if (workbook != null) {
				try {
					workbook.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 通过指定的Sheet生成对应的PDF表格
	 * 
	 * @param sheet 需要生成PDF表格的Sheet页
	 * @return 转换为PDF的表格
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static PdfPTable sheetToPdfTable(Sheet sheet) throws Exception {
		// Stays null only when the sheet has no physical rows; in every other case a table is
		// built.
		PdfPTable pdfTable = null;
		// Cells are collected first because the column count must be known before the PdfPTable
		// can be created.
		List cellList = new ArrayList();
		// getLastCellNum is one past the last cell index, so this holds a column count rather than
		// an index.
		short maxRowColumns = 0;// 最大列数量
		float maxRowWidth = 0;// 最大列总宽度
		// Taken from the row with the largest summed column width. setWidths needs the length of
		// this array to equal maxRowColumns.
		float[] widths = null;// 最宽的一行各个列的宽度

		// 获得该表的最大行数
		int rowCount = sheet.getLastRowNum();
		// 如果单元格的行数为0，那么不转换
		if (sheet.getPhysicalNumberOfRows() == 0) {
			return pdfTable;
		}

		// 获得当前sheet的开始行
		int firstNum = 0;
		// 获得当前sheet的结束行
		int lastNum = rowCount;

		// 循环所有行，找到最大列数
		for (int rowNum = firstNum; rowNum <= lastNum; rowNum++) {
			// 获得一行
			Row row = sheet.getRow(rowNum);

			// 这里不考虑row为null的情况
			if (row != null) {
				// 获取改行对应的列数量
				short rowColumns = row.getLastCellNum();
				// A row without cells reports -1, so it never raises the maximum.
				if (rowColumns > maxRowColumns) {
					maxRowColumns = rowColumns;
				}
			}
		}

		// 循环所有的行，生成PdfPCell
		for (int rowNum = firstNum; rowNum <= lastNum; rowNum++) {
			// 获得当个行
			Row row = sheet.getRow(rowNum);

			// 是否为空行
			if (row == null) {
				// 生成一个空的PdfPCell，保持行间距
				PdfPCell pdfCell = new PdfPCell();
				// Spacer for a missing row: one borderless cell that spans every column at the
				// sheet's default row height, so the gap keeps its vertical size.
				pdfCell.setPadding(1.25f);
				pdfCell.setMinimumHeight(applyPrintScale(sheet, sheet.getDefaultRowHeightInPoints()));
				pdfCell.setColspan(maxRowColumns);
				pdfCell.setRowspan(1);
				pdfCell.setBorderWidth(0);

				// 放入到表格中
				cellList.add(pdfCell);
			} else {
				// 生成行对应的PdfPCell
				float rowWidth = 0f;
				// Guards against the -1 that getLastCellNum returns for a row without cells, which
				// would otherwise be a negative array size.
				float[] cellWidths = new float[row.getLastCellNum() < 0 ? 0 : row.getLastCellNum()];

				// 获得改行对应的列数量
				short rowColumns = row.getLastCellNum();
				for (int columnNum = 0; columnNum < rowColumns; columnNum++) {
					// 获得当前列
					Cell cell = row.getCell(columnNum);

					// 如果是空则创建
					if (cell == null) {
						// Creating the missing cell changes the in-memory workbook, so that gaps
						// can be measured and styled like any other cell.
						cell = row.createCell(columnNum);
					}

					// 获得列宽（除以256转换为Excel对应磅值）
					float columnWidth = cell.getSheet().getColumnWidth(cell.getColumnIndex()) / 256f;
					// POI column widths are in units of 1/256 of a character width, so 2560
					// becomes 10. Only the proportions matter, because the table stretches them to
					// the full page width.
					cellWidths[cell.getColumnIndex()] = columnWidth;

					// 累加行的总宽度
					rowWidth += columnWidth;

					// 行合并列值
					int rowSpan = 1;
					// Both spans stay 1 unless the cell starts a merged region. Example: with
					// B1:C1 merged, visiting index 1 gives columnSpan 2, so columnNum becomes 2
					// and the loop's increment moves on to index 3. Index 2 is never read, and its
					// slot in cellWidths stays 0.
					int columnSpan = 1;
					// 判断是否是合并后的单元
					if (POIUtils.isInMergedRegion(cell)) {
						// 获得合并单元的范围行列
						CellRangeAddress rangeAddres = POIUtils.getMergedRegionRangeAddres(cell);

						// 如果不是合并单元的首个单元，那么忽略
						if (!POIUtils.isMergedRegionFirstCell(cell)) {
							// A cell that is covered by a merge but is not its top-left corner
							// gets no PdfPCell, because the spans of the first cell already take
							// its slot. Its width has still been added to rowWidth above.
							continue;
						}

						// 获得合并后的行数
						rowSpan = rangeAddres.getLastRow() - rangeAddres.getFirstRow() + 1;
						// 获得合并后的列数
						columnSpan = rangeAddres.getLastColumn() - rangeAddres.getFirstColumn() + 1;
						// 合并后的列也计入该行的列数
						rowColumns = (short) Math.max(rowColumns, rangeAddres.getLastColumn() + 1);
					}

					// 获得该单元格对应的格式
					CellStyle cellStyle = cell.getCellStyle();

					// 设置单元格属性
					PdfPCell pdfCell = new PdfPCell();
					// Padding and border are zeroed first to clear iText's defaults. The real
					// border widths come from applyCellBorders, and the padding is set to 1.25
					// further down.
					pdfCell.setPadding(0f); // 清空表格，让它走我们设定的参数
					pdfCell.setBorderWidth(0f); // 清空表格，让它走我们设置的参数

					// 如果当前填充不是无填充
					if (cellStyle.getFillPattern() != CellStyle.NO_FILL) {
						// 设置填充背景色
						Color cellForegroundColor = cellStyle.getFillForegroundColorColor();
						// The result is read as a red, green, blue array of three values.
						int[] cellForegroundColorRGB = POIUtils.getColorRGB(cellForegroundColor);
						pdfCell.setBackgroundColor(
								new BaseColor(cellForegroundColorRGB[0], cellForegroundColorRGB[1], cellForegroundColorRGB[2]));
					}

					pdfCell.setRowspan(rowSpan);
					pdfCell.setColspan(columnSpan);
					pdfCell.setHorizontalAlignment(toPdfHorizontalAlignment(cell));
					pdfCell.setVerticalAlignment(toPdfVerticalAlignment(cellStyle.getVerticalAlignment()));
					pdfCell.setPhrase(getCellPhrase(cell));
					// The row height, after print scaling, is only a minimum, so iText can make
					// the cell taller to fit its content.
					pdfCell.setMinimumHeight(applyPrintScale(sheet, row.getHeightInPoints()));
					// When wrap text is off in the style, the text is kept on one line.
					pdfCell.setNoWrap(!cell.getCellStyle().getWrapText());
					applyCellBorders(pdfCell, cell);
					pdfCell.setPadding(1.25f);

					// 获得当前单元格的图片
					byte[] imageBytes = POIUtils.getCellImage(cell);
					// Null means the cell has no image. Otherwise the bytes are decoded by
					// Image.getInstance, and a decoding failure aborts the whole conversion.
					if (imageBytes != null) {
						// 放置到指定单元格中
						Image image = Image.getInstance(imageBytes);

						// 直接放置图片到指定的单元格中
						pdfCell.setImage(image);
					}

					// 因为当前单元格的列跨度大于1，那么列号直接跳跃下，因为下一个单元格在跨度之后
					columnNum = columnNum + columnSpan - 1;
					// Cells are queued in row-major order, which is the order in which PdfPTable
					// fills its slots.
					cellList.add(pdfCell);
				}

				// 获取当前行合并单元格之后的列数，如果该列数小于指定的最大列，那么补齐
				if (maxRowColumns > rowColumns) {
					// 生成一个空的PdfPCell，保持行间距
					PdfPCell pdfCell = new PdfPCell();
					// Pads a row that ends short of the widest row. For example, with 5 columns at
					// most and a row whose cells end at index 2 (rowColumns 3), the filler spans 2
					// columns. rowColumns may already have been raised by a merge that reaches
					// further right.
					pdfCell.setPadding(1.25f);
					pdfCell.setMinimumHeight(applyPrintScale(sheet, row.getHeightInPoints()));
					pdfCell.setColspan(maxRowColumns - rowColumns);
					pdfCell.setRowspan(1);
					pdfCell.setBorderWidth(0);

					// 放入到表格中
					cellList.add(pdfCell);
				}

				// 找出每一行中最长的列，那么用于设置最终表格各个单元格的宽度
				if (rowWidth > maxRowWidth) {
					maxRowWidth = rowWidth;
					// Each row allocates its own array, so keeping this reference keeps that row's
					// widths unchanged.
					widths = cellWidths;
				}
			}
		}

		logger.debug(String.format("生成表格：%s列", maxRowColumns));
		// 新建表格，指定最大的列
		pdfTable = new PdfPTable(maxRowColumns);
		pdfTable.setWidthPercentage(100f);
		// With keepTogether set, iText moves a table that does not fit the remaining space to a
		// new page instead of splitting it, where the table fits on a page.
		pdfTable.setKeepTogether(true); // 设置表格不被分隔开
		pdfTable.getDefaultCell().setBorder(Rectangle.NO_BORDER); // 设置默认无边框
		pdfTable.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
		pdfTable.setWidths(widths);

		// 循环新增，每一列，让它自适应
		for (int i = 0; i < cellList.size(); i++) {
			pdfTable.addCell((PdfPCell) cellList.get(i));
		}
		// 解决Cell之间的边框冲突
		resolveBorderConflicts(pdfTable);

		return pdfTable;
	}

	/**
	 * 遍历表格的行，解决不同的Cell之间边框冲突
	 * 
	 * @param table 需要处理的表格
	 */
	private static void resolveBorderConflicts(PdfPTable table) {
		// 获得该表格的所有行
		ArrayList rows = table.getRows();

		// 遍历所有的行
		for (int z = 0; z < rows.size(); z++) {
			// 获取每一行
			PdfPRow row = (PdfPRow) rows.get(z);

			// 获得每一列
			PdfPCell[] cells = row.getCells();

			// 遍历列
			for (int y = 0; y < cells.length; y++) {
				// 获得当个Cell
				PdfPCell cell = cells[y];

				// 如果该单元格为null
				if (cell == null) {
					// Null slots are positions covered by a span from a cell to the left or above.
					continue;
				}

				// 处理左右关系，首先考虑右边框问题
				if (y + cell.getColspan() < cells.length) {
					// 表明该Cell在中间，那么需要判断Cell的右边框跟右侧另一个Cell的左边框谁更加突出
					// 由于可能会跨行，那么需要遍历
					for (int k = 0; k < cell.getRowspan(); k++) {
						// 获取右侧的同行跨度的单元格集合
						PdfPRow reRow = (PdfPRow) rows.get(z + k);

						// 如果该单元格的右边有边框
						if (cell.getBorderWidthRight() > 0) {
							// 获取右侧单元格
							PdfPCell reCell = reRow.getCells()[y + cell.getColspan()];

							// 判断右侧跨度行的第一行是否存在
							if (reCell != null) {
								// 判断右侧的左边框是否对其产生影响
								if (reCell.getBorderWidthLeft() > 0) {
									// When both sides of a vertical edge have a border, this cell
									// drops its right border, so the line is drawn once by the
									// neighbour's left border. The neighbour is checked in every
									// row the cell spans, so a tall cell loses its right border if
									// any of those rows has a bordered neighbour.
									cell.setBorderWidthRight(0);
								}
							} else {
								// 如果不存在,那么遍历之前的行，直至最终找到跟跨度相同的上个单元格
								for (int s = z; s > 0; s--) {
									// 获取每一行
									reRow = (PdfPRow) rows.get(s - 1);
									// When the neighbour slot is null because a cell from an
									// earlier row spans down into it, rows above are checked one
									// at a time up to the top, at index y + colspan - 1. Any
									// non-null cell found there with a left border clears this
									// cell's right border.
									reCell = reRow.getCells()[y + cell.getColspan() - 1];

									if (reCell != null) {
										if (reCell.getBorderWidthLeft() > 0) {
											cell.setBorderWidthRight(0);
										}
									}
								}
							}
						}
					}
				}

				// 处理上下关系，首先考虑下边框问题
				// 需要判断自身是否出于最后一行，那么不需要处理了，否则，需要处理
				if (z + cell.getRowspan() < rows.size()) {
					// 获得当前是否存在下边框
					// 表明该单元格处于中间行，那么需要处理改单元格的下边框的去留问题
					if (cell.getBorderWidthBottom() > 0) {
						// 需要先定位到下面一行
						PdfPRow reRow = (PdfPRow) rows.get(z + cell.getRowspan());
						PdfPCell[] cs = reRow.getCells();

						// 循环找到该单元格所对应的下面单元格
						for (int t = 0; t < cs.length; t++) {
							// 获得该单元格
							PdfPCell dc = cs[t];

							// 如果该cell为null
							if (dc == null) {
								continue;
							}

							// Picks the first cell in the row below whose span reaches past column
							// y. For example, with y = 2, a cell at t = 0 with colspan 3
							// qualifies, because 0 + 3 > 2.
							if (t + dc.getColspan() > y) {
								// 如果该Cell存在上边框，那么不需要底边框了
								if (dc.getBorderWidthTop() > 0) {
									// The same rule applies to horizontal edges: the lower cell's
									// top border is kept and this cell's bottom border is removed.
									cell.setBorderWidthBottom(0);
								}

								// 退出
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 获得指定单元格的内容串
	 * 
	 * @param cell Excel单元格
	 */
	private static Phrase getCellPhrase(Cell cell) throws Exception {
		String value = "";
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			value = POIUtils.getNumericCellValue(cell);
		} else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
			value = POIUtils.getFormulaCellValue(cell);
		} else if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
			// Booleans are written in upper case.
			value = cell.getBooleanCellValue() ? "TRUE" : "FALSE";
		} else if (cell.getCellType() == Cell.CELL_TYPE_ERROR) {
			// Error codes are turned into their Excel text form through FormulaError.
			value = FormulaError.forInt(cell.getErrorCellValue()).getString();
		} else {
			// String and blank cells end up here, along with any other type not handled above.
			value = cell.getStringCellValue();
		}

		return new com.itextpdf.text.Phrase((String) value, getCellFont(cell));
	}

	/**
	 * 将POI的垂直方向对齐方式转换为PDF的垂直方向对齐方式
	 * 
	 * @param poiVerticalAlignment POI的垂直方向对齐方式
	 * @return 转换成功的PDF垂直方向对齐方式
	 */
	private static int toPdfVerticalAlignment(short poiVerticalAlignment) {
		if (poiVerticalAlignment == CellStyle.VERTICAL_BOTTOM) {
			return Element.ALIGN_BOTTOM;
		} else if (poiVerticalAlignment == CellStyle.VERTICAL_CENTER) {
			return Element.ALIGN_MIDDLE;
		} else if (poiVerticalAlignment == CellStyle.VERTICAL_JUSTIFY) {
			return Element.ALIGN_JUSTIFIED;
		} else if (poiVerticalAlignment == CellStyle.VERTICAL_TOP) {
			return Element.ALIGN_TOP;
		}

		// Any vertical style not matched above falls back to Element.ALIGN_CENTER.
		return Element.ALIGN_CENTER;
	}

	/**
	 * 将POI的水平方向对齐方式转换为PDF的水平方向对齐方式
	 * 
	 * @param cell Excel单元格
	 * @return 转换成功的PDF水平方向对齐方式
	 */
	private static int toPdfHorizontalAlignment(Cell cell) {
		// 首先判断单元格中的水平方式是否被指定
		short poiHorizontalAlignment = cell.getCellStyle().getAlignment();

		if (poiHorizontalAlignment == CellStyle.ALIGN_CENTER) {
			return Element.ALIGN_CENTER;
		} else if (poiHorizontalAlignment == CellStyle.ALIGN_RIGHT) {
			return Element.ALIGN_RIGHT;
		} else if (poiHorizontalAlignment == CellStyle.ALIGN_JUSTIFY) {
			return Element.ALIGN_JUSTIFIED;
		} else if (poiHorizontalAlignment == CellStyle.ALIGN_LEFT) {
			return Element.ALIGN_LEFT;
		}

		// 当为默认的时候，如果是数字返回右对齐，否则左对齐
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			// This point is reached for General or any other alignment not listed above. Numbers
			// are then right-aligned and everything else left-aligned, as Excel does for General.
			return Element.ALIGN_RIGHT;
		}

		return Element.ALIGN_LEFT;
	}

	/**
	 * 通过Sheet对应的页面信息获取对应PDF的页面大小
	 * 
	 * @param sheet 需要转换为PDF的Sheet
	 */
	private static Rectangle getPageRectangle(Sheet sheet) {
		// 获得纸张类型
		short size = sheet.getPrintSetup().getPaperSize();

		// 是否为横向
		boolean landScape = sheet.getPrintSetup().getLandscape();

		// 转换纸张类型为PDF的类型
		return toPageRectangle(size, landScape);
	}

	/**
	 * 将POI的纸张类型转换为PDF的页面矩形信息
	 * 
	 * @param size      纸张类型
	 * @param landScape 是竖着还是横着
	 */
	private static Rectangle toPageRectangle(short size, boolean landScape) {
		// size is the POI print-setup paper code. Codes 1, 8 to 13, 75 and 77 are mapped, and any
		// other code falls through to the default.
		switch (size) {
		case 1: // Letter
			return landScape ? PageSize.LETTER.rotate() : PageSize.LETTER;
		case 8: // A3
			return landScape ? PageSize.A3.rotate() : PageSize.A3;
		case 9: // A4
			return landScape ? PageSize.A4.rotate() : PageSize.A4;
		case 10: // A4 Small
			// A4 Small uses the plain A4 rectangle.
			return landScape ? PageSize.A4.rotate() : PageSize.A4;
		case 11: // A5
			return landScape ? PageSize.A5.rotate() : PageSize.A5;
		case 12: // B4
			return landScape ? PageSize.B4.rotate() : PageSize.B4;
		case 13: // B5
			return landScape ? PageSize.B5.rotate() : PageSize.B5;
		case 75: // Letter rotated
			// For paper codes that are already rotated, the flag is inverted: a landscape request
			// gives portrait Letter, and a portrait request gives rotated Letter.
			return landScape ? PageSize.LETTER : PageSize.LETTER.rotate();
		case 77: // A4 rotated
			return landScape ? PageSize.A4 : PageSize.A4.rotate();
		default:
			// 默认A4格式
			return landScape ? PageSize.A4.rotate().rotate() : PageSize.A4;
		}
	}

	/**
	 * 获得cell对应的字体信息
	 * 
	 * @param cell Excel单元格
	 */
	private static com.itextpdf.text.Font getCellFont(Cell cell) throws Exception {

		// 创建一个字体信息
		short fontIndex = cell.getCellStyle().getFontIndex();
		// The cell style stores only a font index, which is looked up in the workbook's font
		// table.
		org.apache.poi.ss.usermodel.Font poiFont = cell.getSheet().getWorkbook().getFontAt(fontIndex);

		// 获取对应的PDF字体字典
		com.itextpdf.text.Font font = PDFUtils.getFont(poiFont.getFontName());

		// 设置字体大小（按打印缩放比例）
		font.setSize(applyPrintScale(cell.getSheet(), poiFont.getFontHeightInPoints()));

		// Boldweight为700说明加粗
		if ((poiFont.getBoldweight() == org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD) && poiFont.getItalic()) {
			// Bold and italic are tested together first because setStyle(int) replaces the whole
			// style, so two separate calls could not combine them.
			font.setStyle(com.itextpdf.text.Font.BOLDITALIC);
		} else if (poiFont.getBoldweight() == org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD) {
			font.setStyle(com.itextpdf.text.Font.BOLD); // 加粗
		} else if (poiFont.getItalic()) {
			font.setStyle(com.itextpdf.text.Font.ITALIC);// 倾斜
		}

		// 设置颜色值
		int colorIndex = poiFont.getColor();
		// Only indexes in the HSSF palette are found. For any other index the lookup returns null,
		// and the font keeps the colour it already had.
		HSSFColor color = HSSFColor.getIndexHash().get(colorIndex);
		if (color != null) {
			// 获得RGB颜色值
			int rbg[] = POIUtils.getColorRGB(color);

			font.setColor(new BaseColor(rbg[0], rbg[1], rbg[2]));
		}

		// 是否有下划线
		FontUnderline underline = org.apache.poi.ss.usermodel.FontUnderline.valueOf(poiFont.getUnderline());
		// Only single underline is carried over; other underline kinds are not applied.
		if (underline == FontUnderline.SINGLE) {
			// 设置下划线类型
			String ulString = com.itextpdf.text.Font.FontStyle.UNDERLINE.getValue();

			// The string overload of setStyle adds the underline flag to the bold or italic style
			// set above rather than replacing it.
			font.setStyle(ulString);
		}

		return font;
	}

	/**
	 * 设置单元格的边框属性
	 * 
	 * @param pdfCell PDF单元格
	 * @param poiCell Excel单元格
	 */
	private static void applyCellBorders(PdfPCell pdfCell, Cell poiCell) {
		// 获取单元格的样式
		CellStyle cellStyle = poiCell.getCellStyle();

		// 获取Excel文件
		Workbook workbook = poiCell.getSheet().getWorkbook();

		// 设置单元格的边框样式
		pdfCell.setBorderColorLeft(new BaseColor(POIUtils.getBorderRBG(workbook, cellStyle.getLeftBorderColor())));
		pdfCell.setBorderColorRight(new BaseColor(POIUtils.getBorderRBG(workbook, cellStyle.getRightBorderColor())));
		pdfCell.setBorderColorTop(new BaseColor(POIUtils.getBorderRBG(workbook, cellStyle.getTopBorderColor())));
		pdfCell.setBorderColorBottom(new BaseColor(POIUtils.getBorderRBG(workbook, cellStyle.getBottomBorderColor())));

		// 边框厚度
		// 左边
		float borderWidthLeft = toBorderWidth(cellStyle.getBorderLeft());
		// Each side is set from its own style value, so a cell can have borders on some sides
		// only. resolveBorderConflicts may later zero the right and bottom widths set here.
		pdfCell.setBorderWidthLeft(borderWidthLeft);

		// 右边
		float borderWidthRight = toBorderWidth(cellStyle.getBorderRight());
		pdfCell.setBorderWidthRight(borderWidthRight);

		// 上边
		float borderWidthTop = toBorderWidth(cellStyle.getBorderTop());
		pdfCell.setBorderWidthTop(borderWidthTop);

		// 下边
		float borderWidthBottom = toBorderWidth(cellStyle.getBorderBottom());
		pdfCell.setBorderWidthBottom(borderWidthBottom);
	}

	/**
	 * Excel边框类型对应为实际的宽度
	 * 
	 * @param borderType 边框类型
	 */
	private static float toBorderWidth(short borderType) {
		switch (borderType) {
		case CellStyle.BORDER_DASH_DOT:
		case CellStyle.BORDER_DASH_DOT_DOT:
		case CellStyle.BORDER_DOUBLE:
		case CellStyle.BORDER_HAIR:
		case CellStyle.BORDER_DASHED:
		case CellStyle.BORDER_DOTTED:
		case CellStyle.BORDER_MEDIUM:
		case CellStyle.BORDER_MEDIUM_DASH_DOT:
		case CellStyle.BORDER_MEDIUM_DASH_DOT_DOT:
		case CellStyle.BORDER_SLANTED_DASH_DOT:
		case CellStyle.BORDER_THIN:
		case CellStyle.BORDER_MEDIUM_DASHED:
			// Every drawn line style listed here, including dashed, dotted, double and medium,
			// gets the same width of 0.5.
			return 0.5f;
		case CellStyle.BORDER_THICK:
			// Thick is the only style drawn heavier, at 1 point.
			return 1f;
		case CellStyle.BORDER_NONE:
		default:
			// Codes not listed above are treated as no border.
			return 0f;
		}
	}

	private static float inchesToPoints(double inches) {
		// The cast applies to inches before the multiplication; at 72 points per inch, 0.75 inches
		// becomes 54 points.
		return (float) inches * 72f;
	}

	/**
	 * 如果存在缩放比例，那么字体大小要进行变换
	 * 
	 * @param sheet  当前Sheet信息
	 * @param source 原始长度或者字体大小
	 * @return 缩放之后的值
	 */
	private static float applyPrintScale(Sheet sheet, float source) {
		// 获取当前的缩放比例
		short scale = sheet.getPrintSetup().getScale();

		// 缩放之后的目标比例
		float target = source * scale / 100f;

		// The scale is a percentage, so 100 leaves the value unchanged; for example, an 11-point
		// font at scale 80 becomes 8.8.
		return target;
	}
}
