package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import org.apache.commons.lang.StringUtils;

public class GOT_DataTypeDecimal extends GOT_DataType {

	// 小数位数
	protected int numOfDecimals;
	// 舍入方式
	protected GOT_Property_RoundOff roundOff;
	// 正则表达式
	protected String regular;
	// 显示零值
	protected GOT_Property_Boolean showZero;
	// 千分位符
	protected GOT_Property_Boolean thousandSeperator;
	// 显示小数位数
	protected int displayDecimals;
	// 显示风格
	protected String displayStyle;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeDecimal;
	}

	private GOT_DataTypeDecimal getExtendsDecimal() {
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity instanceof GOT_DataTypeDecimal) {
			return (GOT_DataTypeDecimal) extendsEntity;
		}
		return null;
	}

	public int getNumOfDecimals() {
		if (numOfDecimals != -1) {
			return numOfDecimals;
		}
		GOT_DataTypeDecimal extendsEntity = getExtendsDecimal();
		return extendsEntity != null ? extendsEntity.getNumOfDecimals() : numOfDecimals;
	}

	public GOT_Property_RoundOff getRoundOff() {
		if (roundOff != GOT_Property_RoundOff.Empty) {
			return roundOff;
		}
		GOT_DataTypeDecimal extendsEntity = getExtendsDecimal();
		return extendsEntity != null ? extendsEntity.getRoundOff() : roundOff;
	}

	public String getRegular() {
		if (StringUtils.isNotBlank(regular)) {
			return regular;
		}
		GOT_DataTypeDecimal extendsEntity = getExtendsDecimal();
		return extendsEntity != null ? extendsEntity.getRegular() : regular;
	}

	public GOT_Property_Boolean getShowZero() {
		if (showZero != GOT_Property_Boolean.Empty) {
			return showZero;
		}
		GOT_DataTypeDecimal extendsEntity = getExtendsDecimal();
		return extendsEntity != null ? extendsEntity.getShowZero() : showZero;
	}

	public GOT_Property_Boolean getThousandSeperator() {
		if (thousandSeperator != GOT_Property_Boolean.Empty) {
			return thousandSeperator;
		}
		GOT_DataTypeDecimal extendsEntity = getExtendsDecimal();
		return extendsEntity != null ? extendsEntity.getThousandSeperator() : thousandSeperator;
	}

	public int getDisplayDecimals() {
		if (displayDecimals != -1) {
			return displayDecimals;
		}
		GOT_DataTypeDecimal extendsEntity = getExtendsDecimal();
		return extendsEntity != null ? extendsEntity.getDisplayDecimals() : displayDecimals;
	}

	public String getDisplayStyle() {
		if (StringUtils.isNotBlank(displayStyle)) {
			return displayStyle;
		}
		GOT_DataTypeDecimal extendsEntity = getExtendsDecimal();
		return extendsEntity != null ? extendsEntity.getDisplayStyle() : displayStyle;
	}

}
