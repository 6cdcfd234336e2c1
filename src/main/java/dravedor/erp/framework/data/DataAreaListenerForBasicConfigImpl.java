/*
 * Prepares a newly created data area while it is switched in through the switcher registered under
 * the fixed key. It makes sure a Hibernate session factory and one instance of every
 * multi-data-area implementation are registered under the area's name. It then sets the area's
 * service, message and resource URLs, and ends using the area. The other three callbacks do
 * nothing.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.util.Map;

public class DataAreaListenerForBasicConfigImpl implements DataAreaListener {
	@Override
	@SuppressWarnings("unchecked")
	public void onDataAreaCreated(String dataArea) {
		// 切换到账套
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea);
		
		// 创建指定账套的hibernate会话工厂
		DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea);
		// Registering only when absent keeps an existing factory instead of replacing it when the
		// callback runs again.
		if(sessionFactory==null){
			sessionFactory = new DravedorHibernateSessionFactoryImpl(dataArea);
			ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea, sessionFactory);
		}
		
		// 在新账套下注册多账套托管对象
		try {
			// Each entry maps a registration key to an implementation class, and that class is
			// created through its no-argument constructor.
			for (Map.Entry<Class<?>, Class<?>> entry : DataAreaObjectContainer.getMultiDataAreaImpls().entrySet()) {
				if (ObjectContainer.getInstance(entry.getKey(), dataArea) == null) {
					// The cast to Class<Object> lets the reflective instance match the
					// registration signature, which is why the method suppresses unchecked
					// warnings.
					ObjectContainer.registerInstance((Class<Object>) entry.getKey(), dataArea, entry.getValue().newInstance());
				}
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException("注册多账套托管对象时出现错误：", e);
		}
		
		// 保存账套访问地址信息
		DataArea dataAreaObject = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea);
		// The URLs keep a literal {baseURL} placeholder instead of a concrete host.
		dataAreaObject.setServiceURL("{baseURL}/DravedorERP");
		dataAreaObject.setMessageURL("{baseURL}/DravedorERP/messagebroker/streamingamf");
		dataAreaObject.setResourceURL("{baseURL}/DravedorERP/resource");
		
		// 结束使用该账套
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea);
	}

	@Override
	public void onDataAreaDisabled(String dataArea) {
		
	}

	@Override
	public void onDataAreaActivated(String dataArea) {
		
	}

	@Override
	public void onDataAreaIntialized(String dataArea) {
		
	}
}
