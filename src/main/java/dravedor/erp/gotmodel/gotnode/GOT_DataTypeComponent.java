package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GOT_DataTypeComponent extends GOT_DataType {

	// 维度项
	protected List<DataTypeArrayItem> arrayItems = new ArrayList<>();

	/**
	 * <pre>
	 * 维度项
	 * </pre>
	 *
	 */
	public class DataTypeArrayItem extends GOT_Inner {

		// 引用的字符串数据类型
		protected String refDataType_refid;

		public GOT_DataTypeString getRefDataType() {
			if (StringUtils.isBlank(refDataType_refid)) {
				return null;
			}
			return ObjectContainer.getInstance(GOTManager.class).getEntity(GOT_DataTypeString.class, refDataType_refid);
		}
	}

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeComponent;
	}

	public List<DataTypeArrayItem> getArrayItems() {
		return Collections.unmodifiableList(arrayItems);
	}

	public DataTypeArrayItem getArrayItem(String arrayItemId) {
		for (DataTypeArrayItem arrayItem : arrayItems) {
			if (arrayItem.getId().equals(arrayItemId)) {
				return arrayItem;
			}
		}
		return null;
	}

	public DataTypeArrayItem getArrayItemByName(String arrayItemName) {
		for (DataTypeArrayItem arrayItem : arrayItems) {
			if (arrayItem.getName().equals(arrayItemName)) {
				return arrayItem;
			}
		}
		return null;
	}

	public DataTypeArrayItem getArrayItemByRefDataType(GOT_DataTypeString dataType) {
		for (DataTypeArrayItem arrayItem : arrayItems) {
			if (dataType.getId().equals(arrayItem.refDataType_refid)) {
				return arrayItem;
			}
		}
		return null;
	}

}
