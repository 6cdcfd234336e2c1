package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 枚举来源：Enum 继承的枚举实体
 * </pre>
 *
 */
public enum GOT_Property_EnumSource {
	Enum
}
