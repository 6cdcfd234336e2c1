package dravedor.erp.framework.core.plugin.annotation;

import dravedor.erp.gotmodel.cls.DravedorClass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 插件后置切面：在应用Class实体方法执行后执行插件方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SolutionPluginAspectAfter {
	/**
	 * 被切入的应用Class实体类
	 */
	Class<? extends DravedorClass> entityClass();

	/**
	 * 被切入的方法名称
	 */
	String methodName();
}
