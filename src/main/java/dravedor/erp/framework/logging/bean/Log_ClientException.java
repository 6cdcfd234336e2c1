/*
 * Plain record of a client-side exception, saved through the inherited insert and update. Those
 * methods select the mapped statements "Log_ClientException.insert" and ".update" by this class's
 * simple name and pass this object as the parameter. Its getters therefore supply the values the
 * statements read, along with the inherited recVersion.
 */
package dravedor.erp.framework.logging.bean;

import java.sql.Date;
import java.sql.Time;

public class Log_ClientException extends AbstractLogRecord {

	private String serverStartId;
	private String dataArea;
	private String userId;
	private String userName;
	private String clientSessionId;
	/**
	 * The start moment is held three ways: this string, a java.sql.Date and a java.sql.Time below.
	 * Each setter sets its own field only, so nothing here keeps them consistent.
	 */
	private String startDateTime;
	private Date startDate;
	private Time startTime;
	/**
	 * Stored as given; no length or content check is applied before insert.
	 */
	private String stackInfo;
	private String remark;

	public String getServerStartId() {
		return serverStartId;
	}

	public void setServerStartId(String serverStartId) {
		this.serverStartId = serverStartId;
	}

	public String getDataArea() {
		return dataArea;
	}

	public void setDataArea(String dataArea) {
		this.dataArea = dataArea;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getClientSessionId() {
		return clientSessionId;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public String getStackInfo() {
		return stackInfo;
	}

	public void setStackInfo(String stackInfo) {
		this.stackInfo = stackInfo;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
