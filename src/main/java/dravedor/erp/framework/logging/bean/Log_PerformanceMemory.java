package dravedor.erp.framework.logging.bean;

import java.math.BigDecimal;

/**
 * 客户端内存性能日志（表Log_PerformanceMemory）
 */
public class Log_PerformanceMemory extends AbstractLogRecord {

	private String formId;
	private String startDateTime;
	private String clientSessionId;
	private String userId;
	private BigDecimal jsHeapSizeLimit;
	private BigDecimal totalJSHeapSize;
	private BigDecimal usedJSHeapSize;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public String getClientSessionId() {
		return clientSessionId;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public BigDecimal getJsHeapSizeLimit() {
		return jsHeapSizeLimit;
	}

	public void setJsHeapSizeLimit(BigDecimal jsHeapSizeLimit) {
		this.jsHeapSizeLimit = jsHeapSizeLimit;
	}

	public BigDecimal getTotalJSHeapSize() {
		return totalJSHeapSize;
	}

	public void setTotalJSHeapSize(BigDecimal totalJSHeapSize) {
		this.totalJSHeapSize = totalJSHeapSize;
	}

	public BigDecimal getUsedJSHeapSize() {
		return usedJSHeapSize;
	}

	public void setUsedJSHeapSize(BigDecimal usedJSHeapSize) {
		this.usedJSHeapSize = usedJSHeapSize;
	}
}
