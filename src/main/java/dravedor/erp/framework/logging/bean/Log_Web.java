package dravedor.erp.framework.logging.bean;

/**
 * Web请求日志（表Log_Web）：与服务调用日志相同，另记录请求路径
 */
public class Log_Web extends Log_ServiceDispatcher {

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
