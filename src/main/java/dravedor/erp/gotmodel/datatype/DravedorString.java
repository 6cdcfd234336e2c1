package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Property_ChangeCase;
import dravedor.erp.gotmodel.gotnode.GOT_Property_Trim;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串类型：按去除空格、大小写转换、字符串长度和正则表达式格式化和校验字符串。
 *
 * <pre>
 * 作为GOT字符串数据类型生成类（DataType_名称）的基类时，按该数据类型的定义格式化；
 * formatValue按表字段的定义格式化。
 * </pre>
 */
public class DravedorString {

	private String value = "";

	public void setValue(String value) {
		GOT_DataTypeString dataType = (GOT_DataTypeString) ObjectContainer.getInstance(GOTManager.class)
				.getDataType(GOTHelper.getEntityId(this.getClass()));
		this.value = format(value, dataType.getTrim(), dataType.getChangeCase(), dataType.getStringSize(),
				dataType.getRegular());
	}

	public String getValue() {
		return value;
	}

	/**
	 * 按表字段的定义格式化字符串
	 *
	 * @param tableField 字符串表字段
	 * @param value      字符串值
	 * @return 格式化后的字符串
	 */
	public static String formatValue(GOT_Table.TableFieldString tableField, String value) {
		return format(value, tableField.getTrim(), tableField.getChangeCase(), tableField.getStringSize(),
				tableField.getRegular());
	}

	private static String format(String value, GOT_Property_Trim trim, GOT_Property_ChangeCase changeCase,
			int stringSize, String regular) {
		if (value == null) {
			return "";
		}
		String result = value;
		if (trim == GOT_Property_Trim.Left) {
			result = StringUtils.stripStart(result, null);
		} else if (trim == GOT_Property_Trim.Right) {
			result = StringUtils.stripEnd(result, null);
		} else if (trim == GOT_Property_Trim.LeftRight) {
			result = StringUtils.strip(result);
		}
		if (changeCase == GOT_Property_ChangeCase.Upper) {
			result = result.toUpperCase();
		} else if (changeCase == GOT_Property_ChangeCase.Lower) {
			result = result.toLowerCase();
		}
		if (stringSize > 0 && result.length() > stringSize) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("字符串长度%s超过了允许的长度%s：%s", result.length(), stringSize, result));
		}
		if (StringUtils.isNotBlank(regular) && !result.isEmpty() && !result.matches(regular)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("字符串%s不符合格式要求：%s", result, regular));
		}
		return result;
	}
}
