package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 画面表单的全部数据源及数据源组
 */
public class FormDataSources {

	private static final Logger logger = Logger.getLogger(FormDataSources.class);

	/**
	 * 所属的Form实例
	 */
	public DravedorForm form;

	/**
	 * 数据源组，key为根数据源名称(groupAlias)
	 */
	public Map<String, FormDataSourceGroup> groups = new LinkedHashMap<String, FormDataSourceGroup>();

	/**
	 * 全部数据源（根数据源及关联数据源），key为数据源名称(alias)
	 */
	private Map<String, FormDataSource> dataSources = new LinkedHashMap<String, FormDataSource>();

	/**
	 * 创建Form的数据源及数据源组
	 *
	 * @param formId Form编号
	 * @return 数据源集合，Form没有数据源时为null
	 */
	public static FormDataSources create(String formId) {
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		List<GOT_Form.FormDataSource> formDataSourceNodes = formEntity.getFormDataSources();
		if (formDataSourceNodes.isEmpty()) {
			return null;
		}
		FormDataSources formDataSources = new FormDataSources();

		// 每个数据源节点一个FormDataSource
		for (GOT_Form.FormDataSource formDataSourceNode : formDataSourceNodes) {
			FormDataSource formDataSource = newFormDataSource(formEntity, formDataSourceNode);
			formDataSource.init(formDataSourceNode);
			formDataSources.dataSources.put(formDataSource.alias, formDataSource);
		}

		// 每个根数据源一个数据源组
		for (GOT_Form.FormDataSourceRoot formDataSourceRoot : formEntity.getFormDataSourceRoots()) {
			FormDataSourceGroup group = new FormDataSourceGroup();
			group.mainSource = formDataSources.dataSources.get(formDataSourceRoot.getName());
			group.groupAlias = formDataSourceRoot.getName();
			group.formDataSources = formDataSources;
			group.mainSource.group = group;
			formDataSources.groups.put(group.groupAlias, group);
		}

		// 关联数据源归入其根数据源的组，并设置关联的上级数据源
		for (GOT_Form.FormDataSource formDataSourceNode : formDataSourceNodes) {
			if (formDataSourceNode instanceof GOT_Form.FormDataSourceJoin) {
				FormDataSource formDataSource = formDataSources.dataSources.get(formDataSourceNode.getName());
				GOT_Form.FormDataSource joinSourceNode = ((GOT_Form.FormDataSourceJoin) formDataSourceNode).getJoinSource();
				formDataSource.joinSource = formDataSources.dataSources.get(joinSourceNode.getName());
				GOT_Form.FormDataSource rootNode = joinSourceNode;
				while (rootNode instanceof GOT_Form.FormDataSourceJoin) {
					rootNode = ((GOT_Form.FormDataSourceJoin) rootNode).getJoinSource();
				}
				FormDataSourceGroup group = formDataSources.groups.get(rootNode.getName());
				formDataSource.group = group;
				group.sources.add(formDataSource);
			}
		}

		// 根数据源之间的联动关系
		for (GOT_Form.FormDataSourceRoot formDataSourceRoot : formEntity.getFormDataSourceRoots()) {
			GOT_Form.FormDataSource relationSourceNode = formDataSourceRoot.getRelationSource();
			if (relationSourceNode != null) {
				FormDataSourceGroup group = formDataSources.groups.get(formDataSourceRoot.getName());
				group.mainSource.joinSource = formDataSources.dataSources.get(relationSourceNode.getName());
				group.linkType = group.mainSource.joinType;
				group.linkGroup = group.mainSource.joinSource.group;
			}
		}

		for (FormDataSourceGroup group : formDataSources.groups.values()) {
			group.initQueryTable();
		}
		for (FormDataSourceGroup group : formDataSources.groups.values()) {
			group.fixRelationParent();
		}
		for (FormDataSourceGroup group : formDataSources.groups.values()) {
			group.initAliasList();
		}
		return formDataSources;
	}

	/**
	 * 按层查找数据源类并实例化，数据源没有对应的类时使用FormDataSource
	 */
	private static FormDataSource newFormDataSource(GOT_Form formEntity, GOT_Form.FormDataSource formDataSourceNode) {
		try {
			return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormDataSource(formEntity.getName(),
					formDataSourceNode.getName());
		} catch (ERPException e) {
			if (e.getCause() instanceof ClassNotFoundException) {
				logger.debug(String.format("Form【%s】数据源【%s】没有对应的数据源类，使用FormDataSource", formEntity.getName(),
						formDataSourceNode.getName()));
				return new FormDataSource();
			}
			throw e;
		}
	}

	/**
	 * 按名称获取数据源，包括关联数据源
	 *
	 * @param alias 数据源名称
	 * @return 数据源，不存在时为null
	 */
	public FormDataSource getDataSourceByAlias(String alias) {
		return dataSources.get(alias);
	}
}
