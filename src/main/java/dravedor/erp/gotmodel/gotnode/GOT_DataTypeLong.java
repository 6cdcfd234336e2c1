package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;


public class GOT_DataTypeLong extends GOT_DataType {

	// 正则表达式
	protected String regular;
	// 显示零值
	protected GOT_Property_Boolean showZero;
	// 千分位符
	protected GOT_Property_Boolean thousandSeperator;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeLong;
	}

	public GOT_Property_Boolean getShowZero() {
		if (showZero != GOT_Property_Boolean.Empty) {
			return showZero;
		}
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity instanceof GOT_DataTypeLong) {
			return ((GOT_DataTypeLong) extendsEntity).getShowZero();
		}
		return showZero;
	}

	public GOT_Property_Boolean getThousandSeperator() {
		if (thousandSeperator != GOT_Property_Boolean.Empty) {
			return thousandSeperator;
		}
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity instanceof GOT_DataTypeLong) {
			return ((GOT_DataTypeLong) extendsEntity).getThousandSeperator();
		}
		return thousandSeperator;
	}

}
