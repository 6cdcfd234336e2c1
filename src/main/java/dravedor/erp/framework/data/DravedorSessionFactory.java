package dravedor.erp.framework.data;

import java.util.Map;

/**
 * 底层会话管理：创建、获取及关闭内部会话
 */
public interface DravedorSessionFactory {

	public Map<String, DravedorSession> getSessionMap();

	public DravedorSession newDravedorSession();

	public DravedorSession getCurrentDravedorSession();

	public void closeCurrentDravedorSession();

	public void closeDravedorSession(DravedorSession dravedorSession);
}
