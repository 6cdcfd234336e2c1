package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Form可被客户端调用的业务逻辑方法信息<br>
 * 数据源的方法名称为"数据源别名.方法名"
 */
public class CommandArgMethodInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 方法名称，数据源方法为"数据源别名.方法名"
	 */
	public String methodName;

	/**
	 * 对应的Java方法，不传给客户端
	 */
	public transient Method method;

	/**
	 * 是否在装载Form时预先执行（以空参数执行，结果随Form一起下发）
	 */
	public boolean prefetch;

	/**
	 * 调用时客户端是否需要先取得编辑器的值
	 */
	public boolean fetchOption;

	/**
	 * 调用时客户端需要传入值的编辑器，"all"为全部编辑器
	 */
	public String editors;

	/**
	 * 以声明的方法设置方法信息
	 *
	 * @param owner  方法所属的对象（DravedorForm或FormDataSource）
	 * @param method 方法
	 */
	public void setInfo(Object owner, Method method) {
		this.method = method;
		if (owner instanceof FormDataSource) {
			this.methodName = ((FormDataSource) owner).alias + "." + method.getName();
		} else {
			this.methodName = method.getName();
		}
		this.prefetch = isPrefetchMethod(this.methodName);
	}

	/**
	 * 为未声明的方法设置缺省信息，按methodName在Form或数据源上查找缺省实现
	 *
	 * @param form 方法所属的Form
	 */
	public void setAutoDefault(DravedorForm form) {
		int index = methodName.lastIndexOf('.');
		Object owner;
		if (index == -1) {
			owner = form;
		} else {
			owner = form.formDataSource(methodName.substring(0, index));
		}
		this.method = owner == null ? null : findMethod(owner.getClass(), methodName.substring(index + 1));
		this.prefetch = isPrefetchMethod(this.methodName);
	}

	/**
	 * 判断方法列表中是否已包含指定名称的方法
	 */
	public static boolean isInList(List<CommandArgMethodInfo> list, String methodName) {
		if (list == null || methodName == null) {
			return false;
		}
		for (CommandArgMethodInfo methodInfo : list) {
			if (methodName.equals(methodInfo.methodName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Form级的beforeInit、afterInit在装载Form时预先执行
	 */
	private static boolean isPrefetchMethod(String methodName) {
		return "beforeInit".equals(methodName) || "afterInit".equals(methodName);
	}

	/**
	 * 查找第一个参数为CommandArg的同名public方法
	 */
	private static Method findMethod(Class<?> cls, String name) {
		for (Method method : cls.getMethods()) {
			Class<?>[] parameterTypes = method.getParameterTypes();
			if (method.getName().equals(name) && parameterTypes.length > 0 && parameterTypes[0] == CommandArg.class) {
				return method;
			}
		}
		return null;
	}
}
