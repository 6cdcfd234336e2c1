/*
 * Loads a user's saved settings for a form and menu item through UserSetFormDAO: the default
 * design setting, and for each data source of the form the default and all named query and export
 * settings. Design and query defaults fall back to those stored under the user id "_default" when
 * the user's own content is blank; export defaults do not. Per data source entries are keyed
 * formId_dsId in four maps. The MD5 of the serialized object is taken once all of them are filled.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.SerializeHelper;
import dravedor.erp.gotmodel.form.userset.UserSetKeyValue;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FormObjectUserSet implements Serializable
{
	/**
	 * Category names passed to the DAO; they are compile-time constants, so this inner class can
	 * hold them as statics.
	 */
	private class Type
	{
		public static final String designType = "Design";
		public static final String queryType = "Query";
		public static final String exportType = "Export";
		public static final String analysisType="Analysis";
	}
	
	private static final long SERIAL_VERSION = 1L;

	public String md5;

	public UserSetKeyValue userFormDefault;
	
	public Map<String, UserSetKeyValue> mapUserQueryDefault;
	public Map<String, Map<String, String>> mapSelfUserQuery;

	public Map<String, UserSetKeyValue> mapUserExportDefault;
	public Map<String, Map<String, String>> mapSelfUserExport;

	/**
	 * Shared by all instances and fetched from ObjectContainer on first use through
	 * getUserSetFormDAO.
	 */
	private static UserSetFormDAO userSetFormDAO;

	private UserSetFormDAO getUserSetFormDAO() {
		if (userSetFormDAO == null) {
			userSetFormDAO = ObjectContainer.getInstance(UserSetFormDAO.class);
		}
		return userSetFormDAO;
	}
	
	@SuppressWarnings("unchecked")
	public FormObjectUserSet(String formId, String menuItemId, String userId) {
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (form == null)
			throw new ERPException(ERPExceptionType.WARN, "formXML不存在:" + formId);
		
		UserSetKeyValue kv = new UserSetKeyValue();
		// The design setting applies to the whole form, so the data source id is passed as an
		// empty string.
		kv.name=getUserSetFormDAO().getDefaultUserSet(Type.designType, formId, "", menuItemId, userId);
	 	kv.xml=getUserSetFormDAO().loadUserSetDefault(Type.designType, formId, "", menuItemId, userId);
	 	if (StringUtils.isBlank(kv.xml))
	 		kv.xml=getUserSetFormDAO().loadUserSetDefault(Type.designType, formId, "", menuItemId, "_default");
	 	userFormDefault=kv;
	 	

	 	mapUserQueryDefault=new HashMap<String, UserSetKeyValue>();
	 	mapSelfUserQuery=new HashMap<String, Map<String,String>>();
	 	mapUserExportDefault=new HashMap<String,UserSetKeyValue>();
	 	mapSelfUserExport=new HashMap<String, Map<String,String>>();
	 	
	 	
	 	
		List<?> formDataSources = form.getFormDataSources();
		for (GOT_Form.FormDataSource formDataSource : (List<GOT_Form.FormDataSource>) formDataSources) 
		{
			String dsId = formDataSource.getId();
			// Form FA with data source 3 gives key FA_3, which is used in all four maps.
			String key=formId+"_"+dsId;

			String defaultName=getUserSetFormDAO().getDefaultUserSet(Type.queryType, formId, dsId, menuItemId, userId);
			kv=new UserSetKeyValue();
			kv.name=defaultName;
			String defaultContent=getUserSetFormDAO().loadUserSetDefault(Type.queryType, formId, dsId, menuItemId, userId);
			kv.xml=defaultContent;
			if (StringUtils.isBlank(kv.xml))
				kv.xml=getUserSetFormDAO().loadUserSetDefault(Type.queryType, formId, dsId, menuItemId, "_default");
			mapUserQueryDefault.put(key,kv);
			
			// Each listed entry is loaded by the part after its first space, so "1 My Query" loads
			// "My Query", while the full entry stays the map key. An entry without a space makes
			// split return one element, and index 1 then throws.
			List<String> _list=getUserSetFormDAO().getUserSet(Type.queryType, formId, dsId, menuItemId, userId);
			Map<String,String> _map=new HashMap<String,String>();
			for(String fileName:_list)
				_map.put(fileName, getUserSetFormDAO().loadUserSet(Type.queryType, formId, dsId, menuItemId, userId, fileName.split("[ ]", 2)[1]));
			mapSelfUserQuery.put(key,_map);
		
			
			defaultName=getUserSetFormDAO().getDefaultUserSet(Type.exportType, formId, dsId, menuItemId, userId);
			kv=new UserSetKeyValue();
			kv.name=defaultName;
			// There is no "_default" fallback here, so a blank export default stays blank.
			defaultContent=getUserSetFormDAO().loadUserSetDefault(Type.exportType, formId, dsId, menuItemId, userId);
			kv.xml=defaultContent;
			mapUserExportDefault.put(key,kv);
			
			
			_list=getUserSetFormDAO().getUserSet(Type.exportType, formId, dsId, menuItemId, userId);
			_map=new HashMap<String,String>();
			for(String fileName:_list)
				_map.put(fileName, getUserSetFormDAO().loadUserSet(Type.exportType, formId, dsId, menuItemId, userId, fileName.split("[ ]", 2)[1]));
			mapSelfUserExport.put(key,_map);
		}

		
		computeMd5();
	}

	private void computeMd5() {
		byte[] bytes = SerializeHelper.ObjectToByte(this);
		this.md5 = MD5Helper.md5Hex(bytes);
	}
}
