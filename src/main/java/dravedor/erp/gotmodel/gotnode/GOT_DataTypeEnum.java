package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GOT_DataTypeEnum extends GOT_DataType {

	// 枚举来源
	protected GOT_Property_EnumSource enumSource;
	// 正则表达式
	protected String regular;
	// 显示风格
	protected String displayStyle;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeEnum;
	}

	public String getDisplayStyle() {
		if (StringUtils.isNotBlank(displayStyle)) {
			return displayStyle;
		}
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity instanceof GOT_DataTypeEnum) {
			return ((GOT_DataTypeEnum) extendsEntity).getDisplayStyle();
		}
		return displayStyle;
	}

	/**
	 * 继承链上的枚举实体
	 */
	public GOT_Enum getEnumEntity() {
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity instanceof GOT_Enum) {
			return (GOT_Enum) extendsEntity;
		} else if (extendsEntity instanceof GOT_DataTypeEnum) {
			return ((GOT_DataTypeEnum) extendsEntity).getEnumEntity();
		}
		return null;
	}

	/**
	 * 枚举项列表，每项为{label, value}
	 */
	public List<Map<String, String>> getDataProvider() {
		List<Map<String, String>> dataProvider = new ArrayList<Map<String, String>>();
		GOT_Enum enumEntity = getEnumEntity();
		if (enumEntity != null) {
			for (GOT_Enum.GOT_EnumItem enumItem : enumEntity.getEnumItems()) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("label", enumItem.getLabel());
				item.put("value", Integer.toString(enumItem.getValue()));
				dataProvider.add(item);
			}
		}
		return dataProvider;
	}

}
