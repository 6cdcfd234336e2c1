package dravedor.erp.framework.logging.bean;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/**
 * 客户端超时日志（表Log_ClientOverTimeFrame）
 */
public class Log_ClientOverTimeFrame extends AbstractLogRecord {

	private String serverStartId;
	private String dataArea;
	private String userId;
	private String userName;
	private String clientSessionId;
	private String startDateTime;
	private Date startDate;
	private Time startTime;
	private BigDecimal duration;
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

	public BigDecimal getDuration() {
		return duration;
	}

	public void setDuration(BigDecimal duration) {
		this.duration = duration;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
