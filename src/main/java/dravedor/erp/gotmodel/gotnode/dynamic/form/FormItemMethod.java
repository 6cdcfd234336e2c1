/*
 * Describes one method of an entity class, identified by an entity ID, and calls it through
 * reflection. Each call resolves the class again through LayerClassLocator. getClassMethod
 * searches the declared methods of that class and then of each superclass, stopping before
 * DravedorClass. invoke first gets a receiver by calling the no-argument util method declared on
 * the entity class's direct superclass, then runs the found method on that receiver. An
 * ERPException thrown inside either reflective call is rethrown unwrapped; any other reflection
 * failure is wrapped in a new ERPException naming the entity.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.cls.DravedorClass;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * FormItemMethod，实体类型方法调用
 *
 */
public class FormItemMethod {

	// 定义实体ID
	private String classEntityId;
	// 定义方法名
	private String methodName;
	// 定义方法参数类型
	private Class<?>[] methodParameterTypes;

	/**
	 * 构造函数
	 * 
	 * @param classEntityId
	 * @param methodName
	 * @param parameterTypes
	 */
	FormItemMethod(String classEntityId, String methodName, Class<?>[] parameterTypes) {
		// Parameter types are stored as given and must match the declared types exactly, because
		// lookup goes through getDeclaredMethod.
		this.classEntityId = classEntityId;
		this.methodName = methodName;
		this.methodParameterTypes = parameterTypes;
	}

	/**
	 * 获取实体ID
	 * 
	 * @return
	 */
	public String getClassEntityId() {
		return this.classEntityId;
	}

	/**
	 * 获取方法名
	 * 
	 * @return
	 */
	public String getMethodName() {
		return this.methodName;
	}

	/**
	 * 获取方法参数类型
	 * 
	 * @return
	 */
	public Class<?>[] getParameterTypes() {
		// Returns the stored array itself, so changing its elements changes later lookups.
		return this.methodParameterTypes;
	}

	/**
	 * 获取方法实例
	 * 
	 * @return
	 */
	public Method getClassMethod() {
		Class clazz = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(this.classEntityId);
		// getDeclaredMethod only sees methods declared on that exact class, so each miss climbs
		// one superclass. A method declared only on DravedorClass or above it is never found.
		while (clazz != DravedorClass.class) {
			try {
				return clazz.getDeclaredMethod(this.methodName, this.methodParameterTypes);
			} catch (NoSuchMethodException | SecurityException e) {
				clazz = clazz.getSuperclass();
			}
		}
		// Reached when the climb arrives at DravedorClass without a match.
		throw new ERPException(ERPExceptionType.ERROR,
				String.format("ClassEntity【%s】方法【%s】不存在", this.classEntityId, this.methodName));
	}
	
	/**
	 * 调用方法
	 * 
	 * @param args
	 * @return
	 */
	public Object invoke(Object... args) {
		
		// 获取util对象
		Object classInstance;
		try {
			Class clazz = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(this.classEntityId);
			// util is looked up on the superclass rather than the entity class and invoked with a
			// null receiver, so it must be static and take no arguments.
			Method utilMethod = clazz.getSuperclass().getDeclaredMethod("util");
			classInstance = utilMethod.invoke(null);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			// An ERPException raised inside util is passed through unchanged instead of being
			// wrapped.
			if (e instanceof InvocationTargetException
					&& ((InvocationTargetException) e).getTargetException() instanceof ERPException) {
				throw (ERPException) ((InvocationTargetException) e).getTargetException();
			}
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("执行ClassEnttity【%s】util方法错误", this.classEntityId), e);
		}
		
		// 在util对象上执行实体类方法
		Method method = this.getClassMethod();
		try {
			// The args must match the method's parameter count and types; a mismatch raises
			// IllegalArgumentException, which is then wrapped below.
			return method.invoke(classInstance, args);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			// As above, a business ERPException thrown by the target method reaches the caller
			// without a wrapper.
			if (e instanceof InvocationTargetException
					&& ((InvocationTargetException) e).getTargetException() instanceof ERPException) {
				throw (ERPException) ((InvocationTargetException) e).getTargetException();
			}
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("执行ClassEnttity【%s】方法【%s】错误", this.classEntityId, this.methodName), e);
		}
	}
}
