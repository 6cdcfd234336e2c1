package dravedor.erp.framework.logging.bean;

import java.sql.Date;
import java.sql.Time;

/**
 * 服务端启动日志（表Log_ServerStart）
 */
public class Log_ServerStart extends AbstractLogRecord {

	private String serverStartId;
	private String frameworkVersion;
	private boolean isDebug;
	private boolean isWebDynamic;
	private String startDateTime;
	private Date startDate;
	private Time startTime;
	private String iPAddress;
	private String hostName;
	private String operationSystem;
	private String remark;

	public String getServerStartId() {
		return serverStartId;
	}

	public void setServerStartId(String serverStartId) {
		this.serverStartId = serverStartId;
	}

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	public void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	public boolean getIsDebug() {
		return isDebug;
	}

	public void setIsDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public boolean getIsWebDynamic() {
		return isWebDynamic;
	}

	public void setIsWebDynamic(boolean isWebDynamic) {
		this.isWebDynamic = isWebDynamic;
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

	public String getiPAddress() {
		return iPAddress;
	}

	public void setiPAddress(String iPAddress) {
		this.iPAddress = iPAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getOperationSystem() {
		return operationSystem;
	}

	public void setOperationSystem(String operationSystem) {
		this.operationSystem = operationSystem;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
