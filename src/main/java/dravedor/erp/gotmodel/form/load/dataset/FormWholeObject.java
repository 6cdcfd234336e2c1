package dravedor.erp.gotmodel.form.load.dataset;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.gotmodel.form.load.FormObjectAuthority;
import dravedor.erp.gotmodel.form.load.FormObjectUserSet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>说明</p>封装加载表单时要传输的所有信息
 */
public class FormWholeObject implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String dataSetViewFormId = "40000039";
    private static Map<String, FormObjectStandard> formObjectStandardCache = new HashMap<String, FormObjectStandard>();
    private static Map<String, FormPrefetchCommandResult> formPrefetchCommandResultCache = new HashMap<String, FormPrefetchCommandResult>();

    /**
     * 是否与本地缓存相同
     */
    public boolean sameFormObjectStandard;
    /**
     * 标准的表单本地结构化数据对象
     */
    public FormObjectStandard formObjectStandard;
    /**
     * 是否与本地缓存相同
     */
    public boolean sameFormPrefetchCommandResult;
    /**
     * 表单预获取的命令结果
     */
    public FormPrefetchCommandResult formPrefetchCommandResult;
    /**
     * 权限是否与本地缓存相同
     */
    public Map<String, Boolean> mapSameFormObjectAuthority;
    /**
     * 用户、权限本地结构化数据对象
     */
    public Map<String, FormObjectAuthority> mapFormObjectAuthority;
    /**
     * 是否与本地缓存相同
     */
    public boolean sameFormObjectUserSet;
    /**
     * 用户视图本地结构化数据对象
     */
    public FormObjectUserSet formObjectUserSet;

    public FormWholeObject(String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult) {

        // In debug mode both objects are rebuilt on every call and never marked as matching, so
        // the client always gets the full payload and the md5 arguments are ignored.
        if (FrameworkEnvironment.isDebug() == true) {
            this.sameFormObjectStandard = false;
            this.formObjectStandard = new FormObjectStandard(dataSetName, userId);

            this.sameFormPrefetchCommandResult = false;
            this.formPrefetchCommandResult = new FormPrefetchCommandResult(dataSetViewFormId, formObjectStandard);

        } else {
            // 创建标准数据包
            this.formObjectStandard = createFormObjectStandard(dataSetName, userId);
            // 须在标准数据包可能被置空之前获取
            this.formPrefetchCommandResult = getFormPrefetchCommandResult(dataSetName, formObjectStandard);
            // A match means the client already holds this version, so the object is dropped from
            // the payload and the flag tells the client to use its local copy. A null md5 never
            // matches.
            if (formObjectStandard.md5.equals(md5Standard)) {
                this.sameFormObjectStandard = true;
                this.formObjectStandard = null;
            } else {
                this.sameFormObjectStandard = false;
            }

            if (formPrefetchCommandResult.md5.equals(md5PrefetchCommandResult)) {
                this.sameFormPrefetchCommandResult = true;
                this.formPrefetchCommandResult = null;
            } else {
                this.sameFormPrefetchCommandResult = false;
            }
        }
    }

    /**
     * Synchronized on the class because the static HashMap caches are shared across all instances
     * and threads.
     */
    private synchronized static FormObjectStandard createFormObjectStandard(String dataSetName, String userId) {
        FormObjectStandard formObjectStandard = new FormObjectStandard(dataSetName, userId);
        // A new standard object is built on every call and replaces any earlier entry for the same
        // data set.
        formObjectStandardCache.put(dataSetName, formObjectStandard);
        return formObjectStandard;
    }

    private synchronized static FormPrefetchCommandResult getFormPrefetchCommandResult(String dataSetName,
                                                                          FormObjectStandard formObjectStandard) {
        // Once cached, the result for a data set is returned as is, and the passed standard object
        // is not used.
        if (formPrefetchCommandResultCache.containsKey(dataSetName) == true) {
            return formPrefetchCommandResultCache.get(dataSetName);
        }

        FormPrefetchCommandResult formPrefetchCommandResult = new FormPrefetchCommandResult(dataSetViewFormId,
                formObjectStandard);
        formPrefetchCommandResultCache.put(dataSetName, formPrefetchCommandResult);

        return formPrefetchCommandResult;
    }
}
