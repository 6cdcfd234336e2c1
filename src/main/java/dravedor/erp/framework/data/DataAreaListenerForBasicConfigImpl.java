package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

public class DataAreaListenerForBasicConfigImpl implements DataAreaListener {
	@Override
	public void onDataAreaCreated(String dataArea) {
		// 切换到账套
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea);
		
		// 创建指定账套的hibernate会话工厂
		DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea);
		if(sessionFactory==null){
			sessionFactory = new DravedorHibernateSessionFactoryImpl(dataArea);
			ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea, sessionFactory);
		}
		
		// 保存账套访问地址信息
		DataArea dataAreaObject = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea);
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
