/*
 * Manages the enabled data areas in a lazily loaded, name-keyed LinkedHashMap. The map is filled
 * by scanning WEB-INF/config/dataArea for files named dataArea.<name>.xml and skipping Disabled
 * ones. initDataAreas switches into each area, registers a session factory and DAO if missing, and
 * sets the URLs and the Initialized status. It then publishes the initialized event under a
 * temporary "admin" service session. destroyDataAreas publishes the destroy event, removes the
 * area's tasks and its DAO, and closes and removes its session factory. Enabling and disabling
 * persist the status, adjust the map and publish events. getDataArea works only after getDataAreas
 * has loaded the map.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.DataAreaActivatedEvent;
import dravedor.erp.framework.event.DataAreaDestroyEvent;
import dravedor.erp.framework.event.DataAreaDisabledEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class DataAreaManagerImpl implements DataAreaManager {
	private Map<String, DataArea> dataAreas;
	private static Logger log = Logger.getLogger(DataAreaManagerImpl.class);
	
	/**
	 * The switcher registered here under the fixed key is fetched by the same key in
	 * initDataAreas, destroyDataAreas and the creation listener, so this constructor must run
	 * before any of them.
	 */
	public DataAreaManagerImpl() {
		ObjectContainer.registerInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF", new DataAreaSwitcherImpl("6F8618FF-8B86-D011-B52D-00C06FC868FF"));
	}

	@Override
	public void initDataAreas(){
		Collection<DataArea> dataAreas = getDataAreas();
		DataAreaSwitcher dataAreaSwitcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		
		for(DataArea dataArea : dataAreas){
			// The finally block below removes the Dravedor session id, so each area gets a freshly
			// generated id.
			if (StringUtils.isBlank(ThreadLocalManager.getDravedorSessionId())) {
				ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
			}
			// The area is switched in before any per-area instance is looked up or registered by
			// its name.
			dataAreaSwitcher.startUsingDataArea(dataArea.getName());
			
			// 创建指定账套的hibernate会话工厂
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			if(sessionFactory==null){
				sessionFactory = new DravedorHibernateSessionFactoryImpl(dataArea.getName());
				ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea.getName(), sessionFactory);
			}
			
			// 创建指定账套的DAO对象
			DAO dao = ObjectContainer.getInstance(DAO.class, dataArea.getName());
			if(dao==null){
				dao = new DAOStatelessSessionImpl(dataArea.getName());
				ObjectContainer.registerInstance(DAO.class, dataArea.getName(), dao);
			}
			
			// 保存账套访问地址信息
			dataArea.setServiceURL("{baseURL}/DravedorERP");
			dataArea.setResourceURL("{baseURL}/DravedorERP/resource");
			// The area is marked Initialized before the event is published, so listeners already
			// see that status.
			dataArea.setRunningStatus(DataAreaRunningStatus.Initialized);
			
			// The finally block clears the thread's session id and removes the service session
			// even if publishing the event throws.
			try {
				// 模拟账套管理人员的会话，以便能够顺利操作
				createServiceSession(dataArea.getName(), "admin");
				
				// 触发账套初始化后的消息
				DravedorSessionTemplate.run(()->{
					DataAreaIntializedEvent event = new DataAreaIntializedEvent(dataArea.getName());
					ApplicationEventHelper.publishApplicationEvent(event);
				});
			} finally {
				// 清除账套管理人员会话
				ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
				
				UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea.getName());
				UserSession session = sessionManager.getCurrentSession();
				sessionManager.removeSession(session);
			}
			
			dataAreaSwitcher.endUsingDataArea(dataArea.getName());
		}
	}
	
	/**
	 * Registers a Service-type session whose id is "service_" plus a random UUID, stores that id
	 * in the thread-local USER_SESSION_ID, and uses userId as the user name. 15*60*1000 is 900000
	 * ms, a 15-minute auto logout. The session is registered with the current data area's
	 * UserSessionManager, so the caller must already have switched into that area.
	 */
	private UserSession createServiceSession(String dataArea, String userId) {
		String userSessionId = "service_" + UUID.randomUUID().toString();
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, userSessionId);
		UserSession session = new UserSession(SessionType.Service, userSessionId, userId);
		session.setUserName(userId);
		session.setAutoLogout(15*60*1000);
		session.setProperty("Dravedor_ERP_Data_Area", dataArea);

		DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).registerNewSession(session);
		return session;
	}
	
	@Override
	public synchronized Collection<DataArea> getDataAreas(){
		// The map is loaded once and then changes only through enableDataArea and disableDataArea;
		// configuration files added later are not reread.
		if(dataAreas==null){
			this.dataAreas = loadDataAreas(false);
		}
		
		return this.dataAreas.values();
	}
	
	private synchronized Map<String, DataArea> loadDataAreas(boolean includeDisabled){
		Map<String, DataArea> map = new LinkedHashMap<>();
		
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/dataArea");
		File[] dataAreaConfigFiles = dataAreaBaseDir.listFiles();
		for(File dataAreaConfigFile : dataAreaConfigFiles){
			String filename = dataAreaConfigFile.getName();
			if(filename.endsWith(".xml")){
				// "dataArea.demo.xml" splits into 3 parts and is stored under key "demo".
				// "dataArea.demo.bak.xml" gives 4 parts and is only logged as a warning. Files not
				// ending in .xml are skipped without a warning.
				String[] filenameSections = filename.split("\\.");
				if(filenameSections.length==3 && filenameSections[0].equals("dataArea") && filenameSections[2].equals("xml")){
					// Every matching file is parsed into a DataArea, including disabled ones that
					// are then dropped when includeDisabled is false.
					DataArea dataArea = new DataArea(filenameSections[1], dataAreaConfigFile);
					if(includeDisabled){
						map.put(filenameSections[1], dataArea);
					}else if(dataArea.getMgtStatus()!=DataAreaMgtStatus.Disabled){
						map.put(filenameSections[1], dataArea);
					}
				}else{
					log.warn(String.format("检测到非法的账套数据库配置文件：%s", filename));
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Reads the file directly, whatever status it holds; it returns null after a warning when the
	 * file is absent, and enableDataArea turns that null into an exception.
	 */
	private synchronized DataArea loadDataArea(String dataArea){
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/dataArea");
		File dataAreaConfigFile = new File(dataAreaBaseDir, String.format("dataArea.%s.xml", dataArea));
		if(dataAreaConfigFile.exists()){
			return new DataArea(dataArea, dataAreaConfigFile);
		}else{
			log.warn(String.format("%s账套配置文件不存在，无法加载账套", dataAreaConfigFile.getName()));
		}
		
		return null;
	}
	
	@Override
	public String getCurrentDataArea(){
		return getDefaultDataArea();
	}
	
	@Override
	public String getDefaultDataArea(){
		return "dynamic";
	}
	
	@Override
	public DataArea getDataArea(String name){
		if(this.dataAreas==null){
			throw new ERPException(ERPExceptionType.WARN, "账套尚未初始化，无法获取指定的账套！");
		}
		
		return dataAreas.get(name);
	}
	
	@Override
	public synchronized void disableDataArea(String dataArea){
		log.info(String.format("检查%s账套是否满足禁用的前提条件", dataArea));
		if(dataArea.equals(getCurrentDataArea())){
			throw new ERPException(ERPExceptionType.WARN, String.format("待禁用的账套%s是当前正在使用的账套，不能在当前账套禁用自身，以免引起数据不一致性！", dataArea));
		}
		if(!dataAreas.containsKey(dataArea)){
			throw new ERPException(ERPExceptionType.WARN, String.format("待禁用的账套%s并不在已启用的账套列表中，不能禁用无效的账套！", dataArea));
		}
		
		log.info(String.format("禁用%s账套", dataArea));
		DataArea da = getDataArea(dataArea);
		
		// 发送账套禁用消息
		ApplicationEventHelper.publishApplicationEvent(new DataAreaDisabledEvent(dataArea));
		
		// 更新账套状态
		da.setMgtStatus(DataAreaMgtStatus.Disabled);
		
		// 从当前已启用的账套列表中移除被禁用的账套
		log.info(String.format("将禁用的%s账套从当前已启用的账套列表中移除", dataArea));
		if(dataAreas.containsKey(dataArea)){
			dataAreas.remove(dataArea);
		}
	}
	
	@Override
	public synchronized void enableDataArea(String dataArea){
		log.info(String.format("检查%s账套是否满足启用的前提条件", dataArea));
		if(dataArea.equals(getCurrentDataArea())){
			throw new ERPException(ERPExceptionType.ERROR, String.format("待启用的账套%s是当前正在使用的账套，不能重复启用！", dataArea));
		}
		if(dataAreas.containsKey(dataArea)){
			throw new ERPException(ERPExceptionType.ERROR, String.format("待启用的账套%s已经是启用状态，不能重复启用！", dataArea));
		}
		
		log.info(String.format("加载账套的配置文件，准备启用%s账套", dataArea));
		DataArea dataAreaToActivate = loadDataArea(dataArea);
		if(dataAreaToActivate!=null){
			log.info(String.format("启用%s账套", dataArea));
			// 更新账套状态
			dataAreaToActivate.setMgtStatus(DataAreaMgtStatus.Active);
			
			// 将启用的账套加入当前已启用的账套列表
			log.info(String.format("将启用的%s账套加入当前已启用的账套列表", dataArea));
			dataAreas.put(dataArea, dataAreaToActivate);
			
			// 发送账套启用消息
			ApplicationEventHelper.publishApplicationEvent(new DataAreaActivatedEvent(dataArea));
		}else{
			throw new ERPException(ERPExceptionType.ERROR, String.format("加载%s账套失败，无法启用该账套", dataArea));
		}
	}

	@Override
	public Collection<DataArea> getDataAreasFromConfig() {
		// 加载所有账套配置文件，包括已禁用的账套
		return loadDataAreas(true).values();
	}
	
	@Override
	public void destroyDataAreas() {
		Collection<DataArea> dataAreas = getDataAreas();
		DataAreaSwitcher dataAreaSwitcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		
		for(DataArea dataArea : dataAreas){
			log.info(String.format("销毁账套【%s】", dataArea.getName()));
			dataAreaSwitcher.startUsingDataArea(dataArea.getName());
			
			DAO dao = ObjectContainer.getInstance(DAO.class, dataArea.getName());
			// The destroy event is published only for areas with a registered DAO; otherwise only
			// a warning is logged.
			if(dao!=null){
				if (StringUtils.isBlank(ThreadLocalManager.getDravedorSessionId())) {
					ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
				}
				// 通知账套销毁
				DravedorSessionTemplate.run(()->{
					DataAreaDestroyEvent event = new DataAreaDestroyEvent(dataArea.getName());
					ApplicationEventHelper.publishApplicationEvent(event);
				});
			}else{
				log.warn(String.format("账套【%s】DAO对象不存在，导致未派发账套销毁事件", dataArea.getName()));
			}
			
			// 移除该账套的任务
			ObjectContainer.getInstance(TaskManager.class, dataArea.getName()).removeTasks(dataArea.getName());
			
			log.info(String.format("销毁账套【%s】DAO对象", dataArea.getName()));
			ObjectContainer.removeInstance(DAO.class, dataArea.getName());
			
			log.info(String.format("销毁账套【%s】DravedorHibernateSessionFactory对象", dataArea.getName()));
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			// The factory is closed only when one exists, but its registration is removed either
			// way.
			if(sessionFactory != null) {
				sessionFactory.close();
			}
			ObjectContainer.removeInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			
			dataAreaSwitcher.endUsingDataArea(dataArea.getName());
		}
	}
}
