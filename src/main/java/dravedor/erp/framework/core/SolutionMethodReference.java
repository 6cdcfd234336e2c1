package dravedor.erp.framework.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法声明指向某个实体的方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SolutionMethodReference {
	/**
	 * 被引用实体的ID
	 */
	String entityId();

	/**
	 * 被引用的方法名称，为空时与声明方法同名
	 */
	String methodName() default "";
}
