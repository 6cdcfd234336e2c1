package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * 枚举实体
 * </pre>
 *
 */
public class GOT_Enum extends GOT_Entity {

	// 标签
	protected String label;
	// 显示长度
	protected int displayLength;

	// 枚举项
	protected List<GOT_EnumItem> enumItems = new ArrayList<>();

	/**
	 * <pre>
	 * 枚举项
	 * </pre>
	 *
	 */
	public class GOT_EnumItem extends GOT_Inner {

		// 标签
		protected String label;
		// 枚举值
		protected int value;

		public String getLabel() {
			if (StringUtils.isNotBlank(label)) {
				return label;
			}
			return this.getName();
		}

		public int getValue() {
			return value;
		}
	}

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(label)) {
			return label;
		}
		return this.getName();
	}

	public int getDisplayLength() {
		return displayLength;
	}

	public List<GOT_EnumItem> getEnumItems() {
		return Collections.unmodifiableList(enumItems);
	}

	public GOT_EnumItem getEnumItem(String enumItemId) {
		for (GOT_EnumItem enumItem : enumItems) {
			if (enumItem.getId().equals(enumItemId)) {
				return enumItem;
			}
		}
		return null;
	}

	public GOT_EnumItem getEnumItemByValue(int value) {
		for (GOT_EnumItem enumItem : enumItems) {
			if (enumItem.getValue() == value) {
				return enumItem;
			}
		}
		return null;
	}

	public GOT_EnumItem getEnumItemByLabel(String label) {
		for (GOT_EnumItem enumItem : enumItems) {
			if (enumItem.getLabel().equals(label)) {
				return enumItem;
			}
		}
		return null;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Enum;
	}

}
