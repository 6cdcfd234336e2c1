/*
 * Builds the package sent to a client loading a form: the standard form structure, the prefetched
 * command results, the user's view settings and the permission objects. Each part carries an MD5
 * digest. Outside debug mode the constructor compares each digest with the one the client reports
 * for its cached copy. On a match it sets the matching same flag to true and drops the object, so
 * only changed parts travel. In debug mode nothing is compared and every part that is built is
 * sent with its flag false.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>说明</p>封装加载表单时要传输的所有信息
 */
public class FormWholeObject implements Serializable {
    private static final long serialVersionUID = 1L;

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

    /**
     * The md5 arguments describe the client's cached copies, and mapMd5Authority is keyed by user
     * group id. mapMd5Authority must be non-null whenever menuItemId is non-null, because its keys
     * drive the permission loop. A null userId leaves formObjectUserSet null with its flag false.
     * A null menuItemId leaves both permission maps null.
     */
    public FormWholeObject(String menuItemId, String formId, String userId, String md5Standard, String md5PrefetchCommandResult, String md5UserSet,
                           Map<String, String> mapMd5Authority) {

        // Debug mode skips every digest check, so the client gets freshly built objects even when
        // its cache already holds matching digests.
        if (FrameworkEnvironment.isDebug() == true) {
            this.sameFormObjectStandard = false;
            this.formObjectStandard = new FormObjectStandard(formId);

            this.sameFormPrefetchCommandResult = false;
            this.formPrefetchCommandResult = new FormPrefetchCommandResult(formId, formObjectStandard);

            this.sameFormObjectUserSet = false;
            if (userId != null) {
                this.formObjectUserSet = new FormObjectUserSet(formId, menuItemId, userId);
            }

            if (menuItemId != null) {
                this.mapSameFormObjectAuthority = new HashMap<String, Boolean>();
                this.mapFormObjectAuthority = new HashMap<String, FormObjectAuthority>();
                String userGroupId;
                FormObjectAuthority formObjectAuthority;
                for (String s : mapMd5Authority.keySet()) {
                    userGroupId = s;
                    formObjectAuthority = new FormObjectAuthority(menuItemId, userGroupId, null);
                    // A group whose permission object reports allNone gets no entry in either map.
                    if (formObjectAuthority.allNone == false) {
                        mapSameFormObjectAuthority.put(userGroupId, false);
                        mapFormObjectAuthority.put(userGroupId, formObjectAuthority);
                    }
                }
                // The per-user permission is stored in the same maps as the group entries, under a
                // key joining form and user; for example, form F1 and user U7 give F1_U7.
                formObjectAuthority = new FormObjectAuthority(menuItemId, null, userId);
                if (formObjectAuthority.allNone == false) {
                    String userFormAutyorityKey = String.format("%s_%s", formId, userId);
                    mapSameFormObjectAuthority.put(userFormAutyorityKey, false);
                    mapFormObjectAuthority.put(userFormAutyorityKey, formObjectAuthority);
                }
            }
        } else {
            // 创建标准数据包
            this.formObjectStandard = new FormObjectStandard(formId);
            // 创建预获取后台命令执行结果
            this.formPrefetchCommandResult = new FormPrefetchCommandResult(formId, formObjectStandard);

            // This comparison runs only after the prefetch result has been built from the full
            // standard object, because a match here nulls that object. For example, a client
            // digest equal to formObjectStandard.md5 yields sameFormObjectStandard true and
            // formObjectStandard null.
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

            if (userId != null) {
                this.formObjectUserSet = new FormObjectUserSet(formId, menuItemId, userId);
                if (this.formObjectUserSet == null) {
                    this.sameFormObjectUserSet = false;
                } else if (formObjectUserSet.md5.equals(md5UserSet)) {
                    this.sameFormObjectUserSet = true;
                    this.formObjectUserSet = null;
                } else {
                    this.sameFormObjectUserSet = false;
                }
            }

            if (menuItemId != null) {
                this.mapSameFormObjectAuthority = new HashMap<String, Boolean>();
                this.mapFormObjectAuthority = new HashMap<String, FormObjectAuthority>();
                String userGroupId;
                FormObjectAuthority formObjectAuthority;
                for (String s : mapMd5Authority.keySet()) {
                    userGroupId = s;
                    formObjectAuthority = new FormObjectAuthority(menuItemId, userGroupId, null);
                    if (formObjectAuthority.allNone == false) {
                        // A group whose digest equals the client's is recorded as true with no
                        // object. A mismatch records false and sends the object, including a group
                        // the client listed with a null digest, since equals(null) is false.
                        if (formObjectAuthority.md5.equals(mapMd5Authority.get(userGroupId))) {
                            mapSameFormObjectAuthority.put(userGroupId, true);
                        } else {
                            mapSameFormObjectAuthority.put(userGroupId, false);
                            mapFormObjectAuthority.put(userGroupId, formObjectAuthority);
                        }
                    }
                }
                // The per-user permission is never compared with a client digest. When it grants
                // anything, it is always sent, marked false and keyed as formId_userId.
                formObjectAuthority = new FormObjectAuthority(menuItemId, null, userId);
                if (formObjectAuthority.allNone == false) {
                    String userFormAutyorityKey = String.format("%s_%s", formId, userId);
                    mapSameFormObjectAuthority.put(userFormAutyorityKey, false);
                    mapFormObjectAuthority.put(userFormAutyorityKey, formObjectAuthority);
                }
            }
        }
    }
}
