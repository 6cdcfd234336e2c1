package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import org.apache.commons.lang.StringUtils;

public class GOT_DataTypeDate extends GOT_DataType {

	// 正则表达式
	protected String regular;
	// 显示风格
	protected String displayStyle;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeDate;
	}

	public String getRegular() {
		if (StringUtils.isNotBlank(regular)) {
			return regular;
		}
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity instanceof GOT_DataTypeDate) {
			return ((GOT_DataTypeDate) extendsEntity).getRegular();
		}
		return regular;
	}

	public String getDisplayStyle() {
		if (StringUtils.isNotBlank(displayStyle)) {
			return displayStyle;
		}
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity instanceof GOT_DataTypeDate) {
			return ((GOT_DataTypeDate) extendsEntity).getDisplayStyle();
		}
		return displayStyle;
	}

}
