package dravedor.erp.framework.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注Web组件（WebSocket端点等）的访问策略，未标注时需要登录
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Authorize {
	AuthorizePolicy policy() default AuthorizePolicy.Authenticated;
}
