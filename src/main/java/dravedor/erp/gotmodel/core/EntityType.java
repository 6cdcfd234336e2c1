package dravedor.erp.gotmodel.core;

import java.util.stream.Stream;

/**
 * <pre>
 * GOT实体类型，名称与实体XML根节点名称一致
 * </pre>
 *
 */
public enum EntityType {
	Enum, DataType, Table, Form, MenuItem, Menu, Class, Report;

	/**
	 * 全部实体类型（按声明顺序）
	 */
	public static Stream<EntityType> stream() {
		return Stream.of(EntityType.values());
	}
}
