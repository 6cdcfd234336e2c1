package dravedor.erp.framework.data;

import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

/**
 * 账套的Hibernate会话工厂
 */
public interface DravedorHibernateSessionFactory {

	/**
	 * 重新构建配置及会话工厂
	 */
	public void resetSessionFactory();

	/**
	 * 关闭会话工厂
	 */
	public void close();

	public SessionFactory getSessionFactory();

	public Session openSession();

	public StatelessSession openStatelessSession();

	/**
	 * 添加（或更新）表的映射：先同步数据库结构
	 */
	public void addTableMapping(Collection<GOT_Table> tables);

	/**
	 * 移除表的映射
	 */
	public void removeTableMapping(List<String> tableEntityNames);
}
