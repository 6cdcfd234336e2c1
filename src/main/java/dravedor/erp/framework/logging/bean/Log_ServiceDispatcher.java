package dravedor.erp.framework.logging.bean;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/**
 * 服务方法调用日志（表Log_ServiceDispatcher）
 */
public class Log_ServiceDispatcher extends AbstractLogRecord {

	private String serverStartId;
	private String dataArea;
	private String userId;
	private String userName;
	private String clientSessionId;
	private String requestUUID;
	private String startDateTime;
	private Date startDate;
	private Time startTime;
	private String endDateTime;
	private Date endDate;
	private Time endTime;
	private BigDecimal duration;
	private String classQualifieldName;
	private String methodSignature;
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

	public String getRequestUUID() {
		return requestUUID;
	}

	public void setRequestUUID(String requestUUID) {
		this.requestUUID = requestUUID;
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

	public String getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(String endDateTime) {
		this.endDateTime = endDateTime;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Time getEndTime() {
		return endTime;
	}

	public void setEndTime(Time endTime) {
		this.endTime = endTime;
	}

	public BigDecimal getDuration() {
		return duration;
	}

	public void setDuration(BigDecimal duration) {
		this.duration = duration;
	}

	public String getClassQualifieldName() {
		return classQualifieldName;
	}

	public void setClassQualifieldName(String classQualifieldName) {
		this.classQualifieldName = classQualifieldName;
	}

	public String getMethodSignature() {
		return methodSignature;
	}

	public void setMethodSignature(String methodSignature) {
		this.methodSignature = methodSignature;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
