package dravedor.erp.framework.logging.bean;

import java.sql.Date;
import java.sql.Time;

/**
 * 画面操作日志（表Log_DravedorForm）
 */
public class Log_DravedorForm extends AbstractLogRecord {

	private String serverStartId;
	private String dataArea;
	private String userId;
	private String userName;
	private String clientSessionId;
	private String requestUUID;
	private String operationId;
	private String operationName;
	private String operationDateTime;
	private Date operationDate;
	private Time operationTime;
	private String formId;
	private String formName;
	private String formLabel;
	private String formDataSourceName;
	private String tableId;
	private String tableName;
	private String tableLabel;
	private String tableFieldId;
	private String tableFieldName;
	private String tableFieldLabel;
	private boolean tableFieldComponent;
	private String formItemName;
	private String formItemLabel;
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

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getOperationDateTime() {
		return operationDateTime;
	}

	public void setOperationDateTime(String operationDateTime) {
		this.operationDateTime = operationDateTime;
	}

	public Date getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(Date operationDate) {
		this.operationDate = operationDate;
	}

	public Time getOperationTime() {
		return operationTime;
	}

	public void setOperationTime(Time operationTime) {
		this.operationTime = operationTime;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getFormLabel() {
		return formLabel;
	}

	public void setFormLabel(String formLabel) {
		this.formLabel = formLabel;
	}

	public String getFormDataSourceName() {
		return formDataSourceName;
	}

	public void setFormDataSourceName(String formDataSourceName) {
		this.formDataSourceName = formDataSourceName;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableLabel() {
		return tableLabel;
	}

	public void setTableLabel(String tableLabel) {
		this.tableLabel = tableLabel;
	}

	public String getTableFieldId() {
		return tableFieldId;
	}

	public void setTableFieldId(String tableFieldId) {
		this.tableFieldId = tableFieldId;
	}

	public String getTableFieldName() {
		return tableFieldName;
	}

	public void setTableFieldName(String tableFieldName) {
		this.tableFieldName = tableFieldName;
	}

	public String getTableFieldLabel() {
		return tableFieldLabel;
	}

	public void setTableFieldLabel(String tableFieldLabel) {
		this.tableFieldLabel = tableFieldLabel;
	}

	public boolean getTableFieldComponent() {
		return tableFieldComponent;
	}

	public void setTableFieldComponent(boolean tableFieldComponent) {
		this.tableFieldComponent = tableFieldComponent;
	}

	public String getFormItemName() {
		return formItemName;
	}

	public void setFormItemName(String formItemName) {
		this.formItemName = formItemName;
	}

	public String getFormItemLabel() {
		return formItemLabel;
	}

	public void setFormItemLabel(String formItemLabel) {
		this.formItemLabel = formItemLabel;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
