package dravedor.erp.framework.spring;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Spring MVC的配置：由WebMvcImportSelector按层扫描Web组件，请求映射由WebMvcRequestMappingHandlerMapping构建，
 * 方案内的Web组件路径加上/apps/&lt;方案名&gt;前缀
 */
@Configuration
@Import(WebMvcImportSelector.class)
public class WebMvcConfiguration extends WebMvcConfigurationSupport {
	@Override
	protected RequestMappingHandlerMapping createRequestMappingHandlerMapping() {
		return new WebMvcRequestMappingHandlerMapping(true);
	}
}
