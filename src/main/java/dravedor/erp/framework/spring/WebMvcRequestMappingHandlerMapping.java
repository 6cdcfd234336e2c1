/*
 * Builds Spring MVC request mappings from the @RequestMapping annotations on a handler method and
 * its class, combining the class-level info with the method-level one. When app path prefixing is
 * enabled and the controller class was loaded by a LayerAppClassLoader, the class-level paths get
 * an "/apps/<appName>" prefix. Such classes get the prefix even without their own annotation.
 * Methods without a mapping yield null, so they are not registered as handlers.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.logging.Logger;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 自行构建RequestMapping的Handler信息
 *
 */
public class WebMvcRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
    private static Logger log = Logger.getLogger(WebMvcRequestMappingHandlerMapping.class);
    /**
     * Fixed at construction; when false, mapping info is built only by the inherited
     * createRequestMappingInfo.
     */
    private boolean enableAppWebPathPrefix = false;
    public WebMvcRequestMappingHandlerMapping(boolean enableAppWebPathPrefix){
        this.enableAppWebPathPrefix = enableAppWebPathPrefix;
    }
    /**
     * Uses method and type-level @{@link RequestMapping} annotations to create the RequestMappingInfo.
     * @param method the method to use
     * @param handlerType the handler type for the method
     * @return the created RequestMappingInfo
     * @see #getCustomMethodCondition(Method)
     * @see #getCustomTypeCondition(Class)
     */
    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        // Method-level info comes first; a null here means the method is not a handler, and the
        // class is not examined.
        RequestMappingInfo info = buildMappingInfo(method);
        if (info != null) {
            RequestMappingInfo typeInfo = buildMappingInfo(handlerType);
            if (typeInfo != null) {
                // Class info goes first in combine so class paths (including any app prefix)
                // precede the method paths.
                info = typeInfo.combine(info);
            }
        }
        return info;
    }
    /**
     * Only supplies a RequestMapping with all default attributes, for app classes that carry no
     * annotation of their own.
     */
    @RequestMapping
    private class EmptyRequestMapping {
    }
    private RequestMappingInfo buildMappingInfo(AnnotatedElement element) {
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(element, RequestMapping.class);
        RequestCondition condition = (element instanceof Class ?
                getCustomTypeCondition((Class) element) : getCustomMethodCondition((Method) element));
        // Only class elements are prefixed; method paths stay relative and are appended by
        // combine, so the prefix appears once.
        if(enableAppWebPathPrefix && element instanceof Class &&((Class)element).getClassLoader() instanceof LayerAppClassLoader){
            //多app模式，为路径加上app前缀；无requestMapping时使用空的RequestMapping
            try{
                // Reads the superclass's private builder configuration so the hand-built info uses
                // the same options as the inherited createRequestMappingInfo.
                Field f = ReflectionUtils.findField(RequestMappingHandlerMapping.class, "config");
                f.setAccessible(true);
                RequestMappingInfo.BuilderConfiguration config = (RequestMappingInfo.BuilderConfiguration) f.get(this);
                if(requestMapping == null){
                    requestMapping = AnnotatedElementUtils.findMergedAnnotation(EmptyRequestMapping.class, RequestMapping.class);
                }
                LayerAppClassLoader appClassLoader = (LayerAppClassLoader)((Class)element).getClassLoader();
                String appWebPathPrefix = "/apps/"+appClassLoader.getAppName();
                String[] paths = resolveEmbeddedValuesInPatterns(requestMapping.path());
                if(paths.length > 0){
                    for(int i=0; i < paths.length; i++){
                        // For app "sales", "orders" and "/orders" both become
                        // "/apps/sales/orders".
                        if(paths[i].startsWith("/")){
                            paths[i] = appWebPathPrefix+paths[i];
                        } else {
                            paths[i] = appWebPathPrefix+"/"+paths[i];
                        }
                    }
                } else {
                    // No class paths, so the class maps to the bare prefix, e.g. "/apps/sales".
                    paths = new String[]{appWebPathPrefix};
                }
                return  RequestMappingInfo
                        .paths(paths)
                        .methods(requestMapping.method())
                        .params(requestMapping.params())
                        .headers(requestMapping.headers())
                        .consumes(requestMapping.consumes())
                        .produces(requestMapping.produces())
                        .mappingName(requestMapping.name())
                        .customCondition(condition)
                        .options(config)
                        .build();
            }catch(SecurityException | IllegalArgumentException | IllegalAccessException e){
                log.warn(String.format("构建%s类型RequestMapping信息错误", ((Class)element).getName()), e);
                // With a null class info, getMappingForMethod registers the method mapping without
                // the app prefix.
                return null;
            }
        }
        return (requestMapping != null ? createRequestMappingInfo(requestMapping, condition) : null);
    }
}
