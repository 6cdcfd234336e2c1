/*
 * Builds a serializable snapshot of a form's design for loading: its XML, item ids and properties,
 * remote methods and control properties, and per data source a query table plus lists of
 * temporary, aggregate and pivot aliases. The form is read twice, as a GOT_Form node from
 * GOTManager and as a DravedorForm instance from LayeredGOTEntityManager. Each declared data
 * source name is resolved on the instance to reach its group. The MD5 is computed last so it
 * covers every filled field.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.SerializeHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroup;
import dravedor.erp.gotmodel.form.remote.CommandArgMethodInfo;
import dravedor.erp.gotmodel.form.remote.FormItemPropertyArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormDataSourceType;
import dravedor.erp.gotmodel.query.QueryTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormObjectStandard implements Serializable {
	private static final long SERIAL_VERSION = 1L;

	public String md5;
	public String formXML;
	public String[] formNodeList;
	public Map<String, Boolean> mapOverrideInners;//若null不用管
	public Map<String, QueryTable> mapQueryTable;
	public List<CommandArgMethodInfo> listRemoteMethods;
	public List<String> listTmpTable;
	public List<String> listAggregateTable;
	public List<String> listPivotTable;
	public List<FormItemPropertyArg> listControlProperty;
	public Map<String, Map<String, Object>> mapItemProperty;

	public FormObjectStandard(String formId) {
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		// A missing form aborts construction with a WARN-level ERPException naming the id.
		if (form == null)
			throw new ERPException(ERPExceptionType.WARN, "formXML不存在:" + formId);
		this.formXML = form.getEntityXml();
		this.mapItemProperty = form.getFormDesign().getFormItemsProperty();
		this.formNodeList = form.getFormDesign().getFormItemIds();
		this.mapQueryTable = new HashMap<String, QueryTable>();
		DravedorForm formInstance = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId);
		this.listRemoteMethods = formInstance.getListMethods();
		this.listControlProperty = formInstance.getListControlProperty();
		this.listTmpTable = new ArrayList<String>();
		this.listAggregateTable = new ArrayList<String>();
		this.listPivotTable = new ArrayList<String>();
		List<?> formDataSources = form.getFormDataSources();
		// The raw list is cast to the node's FormDataSource type; each entry's name is the alias
		// used to fetch the matching group from the form instance.
		for (GOT_Form.FormDataSource formDataSource : (List<GOT_Form.FormDataSource>) formDataSources) {
			String groupAlias = formDataSource.getName();
			FormDataSourceGroup group = formInstance.formDataSource(groupAlias).group;
			// Only the main source's type decides the category; a source of any other type lands
			// in none of the three lists but still gets a query table.
			if (group.mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary)
				this.listTmpTable.add(group.mainSource.alias);
			if (group.mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Aggregate)
				this.listAggregateTable.add(group.mainSource.alias);
			if (group.mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Pivot)
				this.listPivotTable.add(group.mainSource.alias);
			// Keys join form id and main source id, so form FA with source 12 gives FA_12.
			this.mapQueryTable.put(formId + "_" + group.mainSource.id, group.queryTable);
		}
		// Left null before the hash is taken, so the MD5 never reflects override data.
		this.mapOverrideInners = null;
		computeMd5();
	}

	private void computeMd5() {
		byte[] bytes = SerializeHelper.ObjectToByte(this);
		this.md5 = MD5Helper.md5Hex(bytes);
	}
}
