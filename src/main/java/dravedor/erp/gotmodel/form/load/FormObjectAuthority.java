/*
 * Snapshots a user's form item authority for one menu item when constructed, looked up by user
 * group when one is given and otherwise by user, then stamps an MD5 of the serialized object.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.SerializeHelper;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FormObjectAuthority implements Serializable {
	private static final long SERIAL_VERSION = 1L;

	public String md5;
	public boolean allNone = false;

	public List<?> listUserGroupAuthority;//若UserGroup为空,此属性null
	public List<?> listUserAuthority;

	public FormObjectAuthority(String menuItemId, String userGroupId, String userId) {
		FormAuthorityManager manager = ObjectContainer.getInstance(FormAuthorityManager.class);
		// A non-blank group takes precedence, so the user list is then never loaded; if both ids
		// are blank, both lists stay null and allNone stays false.
		if (StringUtils.isNotBlank(userGroupId)) {
			this.listUserGroupAuthority = manager.getFormItemAuthorityListByUserGroup(userGroupId, menuItemId);
			if (this.listUserGroupAuthority == null)
				this.allNone = true;
		} else if (StringUtils.isNotBlank(userId)) {
			this.listUserAuthority = manager.getFormItemAuthorityListByUser(userId, menuItemId);
			if (this.listUserAuthority == null || this.listUserAuthority.isEmpty())
				this.allNone = true;
		}
		computeMd5();
	}

	private void computeMd5() {
		byte[] bytes = SerializeHelper.ObjectToByte(this);
		this.md5 = MD5Helper.md5Hex(bytes);
	}
}
