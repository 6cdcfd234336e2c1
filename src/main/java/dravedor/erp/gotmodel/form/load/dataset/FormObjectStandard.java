/*
 * Builds the serializable structure a client needs to instantiate a form. It gathers the user's
 * saved dataset XML, the item ids and item properties from the form design, the remote method
 * descriptors and the control properties. It then fingerprints the whole object with an MD5 of its
 * serialized bytes, which lets the loader tell whether a client's cached copy is still current.
 */
package dravedor.erp.gotmodel.form.load.dataset;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.SerializeHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArgMethodInfo;
import dravedor.erp.gotmodel.form.remote.FormItemPropertyArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.services.UserSettingService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>说明</p>描述表单的标准结构化数据对象，缓存该对象来实例化表单
 */
public class FormObjectStandard implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Hex MD5 of the serialized object, set last by computeMd5. It is still null while the object
     * is serialized, so it never feeds into its own value.
     */
    public String md5;
    /**
     * 表单的xml数据
     */
    public String formXML;
    /**
     * 表单构件id
     */
    public String[] formNodeList;
    /**
     * 是否覆盖了内建的方法
     */
    public Map<String, Boolean> mapOverrideInners;
    /**
     * flash模板，swf
     */
    public byte[] swf;
    /**
     * 数据表格的表格字段映射
     */
    public Map<String, QueryTable> mapQueryTable;
    /**
     * 远程调用的信息封装对象
     */
    public List<CommandArgMethodInfo> listRemoteMethods;

    /**
     * list中的id表示使用了临时表，即该表可能随着执行而改变，加载表单时必须重新检查表单元数据的id和destroy方法是否
     * 对该id有影响
     */
    public List<String> listTmpTable;
    /**
     * 分组表的id列表，不同于tmp表和普通表，当加载数据时，需要先建立关系，才能加载，而且加载一次就为true
     */
    public List<String> listAggregateTable;
    /**
     * 表单设计信息
     */
    public List<FormItemPropertyArg> listControlProperty;

    /**
     * Per-item property maps taken from the form design, keyed by item id.
     */
    public Map<String, Map<String, Object>> mapItemProperty;

    /**
     * The form id is fixed, so the design data, methods and control properties always come from
     * that one form, while the XML depends on userId and dataSetName. An unknown form raises a
     * WARN-level ERPException before anything else is loaded.
     */
    public FormObjectStandard(String dataSetName, String userId) {
        String formId = "40000039";
        GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
        if (form == null) {
            throw new ERPException(ERPExceptionType.WARN, "formXML不存在:" + formId);
        }

        this.formXML = ObjectContainer.getInstance(UserSettingService.class).loadUserDataSet2(userId, dataSetName);
        this.mapItemProperty = form.getFormDesign().getFormItemsProperty();
        this.formNodeList = form.getFormDesign().getFormItemIds();
        this.mapQueryTable = new HashMap<String, QueryTable>();
        DravedorForm dravedorForm = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId);
        this.listRemoteMethods = dravedorForm.getListMethods();
        this.listControlProperty = dravedorForm.getListControlProperty();

        // 这个值一直是空的
        this.listTmpTable = new ArrayList<String>();
        // 这个值一直是空的
        this.listAggregateTable = new ArrayList<String>();
        // Must run after every field is filled, since the digest covers the serialized state. swf
        // and mapOverrideInners are never set here, so they enter the digest as null.
        computeMd5();
    }

    /**
     * 计算对象的md5值
     */
    private void computeMd5() {
        byte[] bytes = SerializeHelper.ObjectToByte(this);
        md5 = MD5Helper.md5Hex(bytes);
    }
}
