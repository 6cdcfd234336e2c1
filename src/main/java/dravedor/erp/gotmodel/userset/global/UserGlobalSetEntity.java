package dravedor.erp.gotmodel.userset.global;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户的全局属性（与具体Form无关），以JSON保存在用户设置中
 */
public class UserGlobalSetEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String GLOBAL_TYPE = "Global";

	private static final String PROPERTIES_NAME = "UserProperties";

	/**
	 * 用户属性，key为属性名称
	 */
	public Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * 保存用户属性
	 */
	public static boolean storeUserProperties(String userId, UserGlobalSetEntity entity) {
		return ObjectContainer.getInstance(UserSetFormDAO.class).saveUserSet(GLOBAL_TYPE, "", "", "", userId,
				PROPERTIES_NAME, JSON.toJSONString(entity), false);
	}

	/**
	 * 读取用户属性，用户未保存过时为空属性
	 */
	public static UserGlobalSetEntity readUserProperties(String userId) {
		String content = ObjectContainer.getInstance(UserSetFormDAO.class).loadUserSet(GLOBAL_TYPE, "", "", "", userId,
				PROPERTIES_NAME);
		if (content == null || content.isEmpty()) {
			return new UserGlobalSetEntity();
		}
		return JSON.parseObject(content, UserGlobalSetEntity.class);
	}
}
