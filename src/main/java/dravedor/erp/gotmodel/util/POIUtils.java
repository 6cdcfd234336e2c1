package dravedor.erp.gotmodel.util;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * POI（Excel）帮助类
 */
public final class POIUtils {

	private POIUtils() {
	}

	/**
	 * 单元格是否处于合并区域中
	 */
	public static boolean isInMergedRegion(Cell cell) {
		return getMergedRegionRangeAddres(cell) != null;
	}

	/**
	 * 获取单元格所在的合并区域，不在合并区域中时为null
	 */
	public static CellRangeAddress getMergedRegionRangeAddres(Cell cell) {
		Sheet sheet = cell.getSheet();
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress rangeAddress = sheet.getMergedRegion(i);
			if (rangeAddress.isInRange(cell.getRowIndex(), cell.getColumnIndex())) {
				return rangeAddress;
			}
		}
		return null;
	}

	/**
	 * 单元格是否为所在合并区域的首个（左上角）单元格
	 */
	public static boolean isMergedRegionFirstCell(Cell cell) {
		CellRangeAddress rangeAddress = getMergedRegionRangeAddres(cell);
		return rangeAddress != null && rangeAddress.getFirstRow() == cell.getRowIndex()
				&& rangeAddress.getFirstColumn() == cell.getColumnIndex();
	}

	/**
	 * 获取颜色的RGB值{r, g, b}；未指定颜色时按白色
	 */
	public static int[] getColorRGB(Color color) {
		if (color instanceof HSSFColor) {
			short[] triplet = ((HSSFColor) color).getTriplet();
			return new int[] { triplet[0], triplet[1], triplet[2] };
		}
		if (color instanceof XSSFColor) {
			byte[] rgb = ((XSSFColor) color).getRGBWithTint();
			if (rgb == null) {
				rgb = ((XSSFColor) color).getRGB();
			}
			if (rgb != null) {
				return new int[] { rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF };
			}
		}
		return new int[] { 255, 255, 255 };
	}

	/**
	 * 获取边框颜色索引对应的ARGB颜色值；未知索引按黑色
	 */
	public static int getBorderRBG(Workbook workbook, short colorIndex) {
		HSSFColor color = null;
		if (workbook instanceof HSSFWorkbook) {
			color = ((HSSFWorkbook) workbook).getCustomPalette().getColor(colorIndex);
		}
		if (color == null) {
			color = HSSFColor.getIndexHash().get((int) colorIndex);
		}
		if (color == null || colorIndex == HSSFColor.AUTOMATIC.index) {
			return 0xFF000000;
		}
		short[] triplet = color.getTriplet();
		return 0xFF000000 | (triplet[0] << 16) | (triplet[1] << 8) | triplet[2];
	}

	/**
	 * 获取数值单元格按单元格格式显示的文本
	 */
	public static String getNumericCellValue(Cell cell) {
		return new DataFormatter().formatCellValue(cell);
	}

	/**
	 * 获取公式单元格计算结果按单元格格式显示的文本
	 */
	public static String getFormulaCellValue(Cell cell) {
		return new DataFormatter().formatCellValue(cell,
				cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator());
	}

	/**
	 * 获取左上角位于单元格的图片数据，没有图片时为null
	 */
	public static byte[] getCellImage(Cell cell) {
		Drawing<?> drawing = cell.getSheet().getDrawingPatriarch();
		if (drawing == null) {
			return null;
		}
		for (Shape shape : drawing) {
			if (shape instanceof Picture) {
				ClientAnchor anchor = ((Picture) shape).getClientAnchor();
				if (anchor != null && anchor.getRow1() == cell.getRowIndex() && anchor.getCol1() == cell.getColumnIndex()) {
					return ((Picture) shape).getPictureData().getData();
				}
			}
		}
		return null;
	}
}
