package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 根数据源主从关系：None 无、Active 主动联动、Passive 被动联动、Delayed 延迟联动
 * </pre>
 *
 */
public enum GOT_Property_RelationType {
	None, Active, Passive, Delayed
}
