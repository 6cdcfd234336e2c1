package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 记录创建修改信息：None 无、DateTimeBy 日期时间与用户、Session 登录会话、DateTimeBySession 日期时间用户与登录会话
 * </pre>
 *
 */
public enum GOT_Property_RecordCM {
	None, DateTimeBy, Session, DateTimeBySession
}
