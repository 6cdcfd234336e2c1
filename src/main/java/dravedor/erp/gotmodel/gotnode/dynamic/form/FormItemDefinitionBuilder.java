/*
 * Builds and registers a form item definition that is injected at runtime into an existing form.
 * The constructor checks the target form, its layer and the uniqueness of the item name. It then
 * finds the owning solution by walking the call stack and creates the concrete definition by
 * reflection, using a generated id. Fluent calls then adjust properties, location and bound
 * methods on that same definition, and register hands it to FormItemRegistry. The expected order
 * is construct, configure, then register, and each builder configures exactly one definition.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * T is the concrete definition class that gets instantiated. R is the type returned by the fluent
 * methods, which cast this to R, so subclasses are expected to pass their own type as R.
 */
abstract class FormItemDefinitionBuilder<T extends BaseFormItemDefinition, R> {
    private static final Logger logger = Logger.getLogger(FormItemDefinitionBuilder.class);
    
    /**
     * Created once when the class loads and shared by all builders, so ids for every form come
     * from the same generator.
     */
    private static FormItemIdGenerator idGenerator;
    static {
        idGenerator = FormItemIdGenerator.createGenerator();
    }
    
    protected final Class<? extends DravedorForm> formClass;
    protected T formItemDefinition;
    
    protected FormItemDefinitionBuilder(Class<? extends DravedorForm> formClass, String formItemName) {
        this.formClass = formClass;
        
        // Any failure here throws before the definition exists, so a constructed builder always
        // has a form id that resolves to a GOT_Form entity.
        String formId = GOTHelper.getEntityId(formClass);
        if (StringUtils.isBlank(formId)) {
            throw new NullPointerException("FormId不允许为空");
        }
        
        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
        if (formEntity == null) {
            throw new IllegalArgumentException(String.format("无效的FormId：%s", formId));
        }
        
        int formLayerLevel = ObjectContainer.getInstance(LayerDefinationManager.class)
                .getLayerLevel(formEntity.getCreatedLayer());
        // Forms whose created layer maps to a level above 4 are rejected. The message identifies
        // these as forms outside the app layer and the layers beneath it.
        if (formLayerLevel > 4) {
            throw new IllegalArgumentException(String.format("目标Form【%s】非%s层下层（含%s层）实体，不允许动态注入FormItem", 
                    formId, "app", "app"));
        }
        
        if (StringUtils.isBlank(formItemName)) {
            throw new NullPointerException("FormItem名称不允许为空");
        }
        
        // The name must not clash with any item already in the form's design. Only design items
        // are checked here, not items injected by other builders.
        GOT_Form.FormDesign.FormItem formItem = formEntity.getFormDesign().getFormItemByName(formItemName);
        if (formItem != null) {
            throw new IllegalArgumentException(String.format("无效的Formitem名称%s，Form【%s】已存在重复名称的FormItem", formItemName, formId));
        }

        // 沿调用栈查找发起注入的应用插件或应用，以确定所属应用名称
        String solutionName = null;
        // A new exception's stack trace gives the chain of callers without throwing anything, and
        // the loop stops at the first frame that identifies a solution.
        StackTraceElement[] invokerStackTrace = new Exception().getStackTrace();
        for (StackTraceElement stackTraceElement : invokerStackTrace) {
            // This keeps only frames whose class name ends in the source file's base name. For
            // example, a.b.Foo from Foo.java passes, while a nested class such as a.b.Foo$1 does
            // not.
            if (stackTraceElement.getClassName()
                    .endsWith("." + FilenameUtils.getBaseName(stackTraceElement.getFileName()))) {
                try {
                    Class clazz = ClassUtils.loadClass(stackTraceElement.getClassName());
                    
                    // A caller that is a SolutionPlugin, loaded by an app loader whose parent is
                    // the "plg" layer loader, gives its solution through the plugin's definition.
                    if (SolutionPlugin.class.isAssignableFrom(clazz) 
                            && clazz.getClassLoader() instanceof LayerAppClassLoader) {
                        LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
                        if (appClassLoader.getParent() instanceof LayerClassLoader) {
                            LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
                            if ("plg".equals(layerClassLoader.getLayerName())){
                                String solutionPluginName = appClassLoader.getAppName();
                                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
                                        .getInstance(SolutionPluginDefinitionManager.class)
                                        .getSolutionPlugin(solutionPluginName);
                                solutionName = solutionPluginDefinition.getSolutionName();
                                break;
                            }
                        }
                    } else if (Solution.class.isAssignableFrom(clazz) 
                            && clazz.getClassLoader() instanceof LayerAppClassLoader) {
                        // A caller that is a Solution, loaded under the "app" layer loader, gives
                        // its solution name directly as the loader's app name.
                        LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
                        if (appClassLoader.getParent() instanceof LayerClassLoader) {
                            LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
                            if ("app".equals(layerClassLoader.getLayerName())){
                                solutionName = appClassLoader.getAppName();
                                break;
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // A frame whose class cannot be loaded is only logged, and the search moves on
                    // to the next frame.
                    logger.debug(String.format("加载%s类错误", stackTraceElement.getClassName()), e);
                }
            }
        }
        
        // No matching plugin or solution frame means the injection was not started from plugin or
        // solution code, so construction fails.
        if (solutionName == null) {
            throw new ERPException(ERPExceptionType.ERROR, "FormItem注入时机错误，仅支持应用插件初始化时进行注入");
        }
        
        // This reads T from the runtime class's direct generic superclass. It works only when a
        // concrete subclass extends this builder with real type arguments.
        Class clazz = (Class)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            // T must declare a constructor taking form id, item id and name, in that order,
            // matching BaseFormItemDefinition's constructor.
            Constructor constructor = clazz.getDeclaredConstructor(String.class, String.class, String.class);
            String formItemId = idGenerator.generateId(formId);
            formItemDefinition = (T) constructor.newInstance(formId, formItemId, formItemName);
            // The solution found on the stack is stored on the definition itself, so it stays with
            // the definition after registration.
            formItemDefinition.setSolutionName(solutionName);
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException 
                | IllegalArgumentException | InvocationTargetException e) {
            throw new ERPException(ERPExceptionType.ERROR, 
                    String.format("构造%s类型FormItemDefinition实例错误", clazz.getSimpleName()), e);
        }
    }
    
    
    /**
     * Works because "Label" is one of the default properties that BaseFormItemDefinition always
     * adds.
     */
    public R setLabel(String labelText) {
        return setProperty("Label", labelText);
    }
    
    /**
     * Both ids are stored as given, including null. A null previous-sibling id leaves the item
     * with no sibling reference.
     */
    public R setLocation(String parentFormItemId, String prevSiblingFormItemId) {
        formItemDefinition.setParentFormItemId(parentFormItemId);
        formItemDefinition.setPrevSiblingFormItemId(prevSiblingFormItemId);
        return (R) this;
    }
    
    /**
     * Only existing properties can be set. An unknown name throws NullPointerException with the
     * item type in the message, and no new property is created.
     */
    protected R setProperty(String name, String value) {
        GOTProperty labelProperty = formItemDefinition.getProperty(name);
        Objects.requireNonNull(labelProperty, 
                String.format("%s类型FormItem不存在%s属性", formItemDefinition.getFormItemType().name(), name));
        labelProperty.setValue(value);
        return (R) this;
    }
    
    /**
     * The method is validated and then recorded by class entity id, name and parameter types. It
     * is not invoked here.
     */
    public R addFormItemMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        
        String classEntityId = GOTHelper.getEntityId(clazz);
        GOT_Class classEntity = ObjectContainer.getInstance(GOTManager.class).getClass(classEntityId);
        Objects.requireNonNull(classEntity, 
                String.format("无效的ClassEnttiyId：%s", classEntityId));
        
        // Exact-signature lookup climbs the superclasses but stops before DravedorClass, so
        // methods declared on DravedorClass or above are never matched.
        while (clazz != null && clazz != DravedorClass.class) {
            try {
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
                break;
            } catch (NoSuchMethodException | SecurityException e) {
                clazz = clazz.getSuperclass();
            }
        }
        
        if (method == null) {
            // This builds a readable signature for the error. For example, a name "buttonOK_Save"
            // with one CommandArg type gives "buttonOK_Save(" plus the full class name and then
            // ")", with the trailing comma dropped.
            StringBuilder methodSignature = new StringBuilder(methodName).append("(");
            if (parameterTypes != null && parameterTypes.length > 0) {
                Arrays.stream(parameterTypes).forEach(type -> {
                    methodSignature.append(type.getName());
                    methodSignature.append(",");
                });
                methodSignature.replace(methodSignature.length() - 1, methodSignature.length(), "");
            }
            methodSignature.append(")");
            throw new ERPException(ERPExceptionType.ERROR, 
                    String.format("Class【%s】实体节点不存在符合方法签名的方法", methodSignature.toString()));
        }
        
        // 检查Form与注入方法所在Class须属于同一应用
        if (ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(this.getFormItemId()) 
                && ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(classEntity.getId())) {
            GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(this.getFormItemId());
            if (!"app".equals(formEntity.getCreatedLayer())) {
                throw new ERPException("此场景功能暂不支持");
            }
            
            // The solution name is the form id up to its last dot, so "sol.OrderForm" gives "sol".
            String solutionName = formEntity.getId()
                    .substring(0, formEntity.getId().lastIndexOf("."));
            // For a class from the plugin layer, the owning solution is looked up through the
            // plugin named by the class id's prefix. Any other class must share the form's id
            // prefix directly.
            if ("plg".equals(classEntity.getCreatedLayer())) {
                String solutionPluginName = classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."));
                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
                        .getInstance(SolutionPluginDefinitionManager.class)
                        .getSolutionPlugin(solutionPluginName);
                if (!solutionPluginDefinition.getSolutionName().equals(solutionName)) {
                    throw new ERPException(ERPExceptionType.ERROR,
                            String.format("Classes实体【%s】与注入Form实体【%s】不属于同一应用，不允许注入", 
                                    classEntity.getId(), formEntity.getId()));
                }
            } else if (!solutionName
                    .equals(classEntity.getId().substring(0, classEntity.getId().lastIndexOf(".")))) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("Classes实体【%s】与注入Form实体【%s】不属于同一应用，不允许注入", 
                                classEntity.getId(), formEntity.getId()));
            }
        }
        
        // Only public methods annotated with @Util are accepted.
        if (!Modifier.isPublic(method.getModifiers())) {
            throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】非public修饰", 
                    classEntityId, methodName));
        }
        
        if (!method.isAnnotationPresent(Util.class)) {
            throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】非@Util修饰", 
                    classEntityId, methodName));
        }

        if (method.getName().startsWith("buttonOK_")) {
            if (this.formItemDefinition.getFormItemType() != FormItemType.Button) {
                throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】与注入FormItem【%s %s】类型不匹配", 
                        classEntityId, methodName, this.formItemDefinition.getFormItemType().name(), 
                        this.formItemDefinition.getName()));
            }
            // "buttonOK_" is 9 characters long, so "buttonOK_Save" gives "Save", which must equal
            // the item's name.
            String buttonOKMethodButtonName = 
                    method.getName().substring(9);
            if (!formItemDefinition.getName().equals(buttonOKMethodButtonName)) {
                throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】与注入Button【%s】不匹配", 
                        classEntityId, methodName, formItemDefinition.getName()));
            }
            
            if (parameterTypes == null || parameterTypes.length != 1 
                    || parameterTypes[0] != CommandArg.class || method.getReturnType() != CommandResult.class) {
                throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】不符合buttonOK方法签名：CommandResult buttonOK_xxx(CommandArg)", 
                        classEntityId, methodName));
            }
        } else if (method.getName().startsWith("dialogOK_")
                || method.getName().startsWith("dialogCancel_")) {
            // Dialog handlers need the same CommandArg-to-CommandResult signature as buttonOK, but
            // their suffix is not compared with the item name.
            if (parameterTypes == null || parameterTypes.length != 1 
                    || parameterTypes[0] != CommandArg.class 
                    || method.getReturnType() != CommandResult.class) {
                throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】不符合dialog方法签名", 
                        classEntityId, methodName));
            }
        } else {
            // Methods with any other prefix are rejected. Each accepted method therefore has
            // exactly one CommandArg parameter, so parameterTypes is non-null when the duplicate
            // check runs.
            throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】方法签名不支持，仅支持buttonOK、dialogOK、dialogCancel方法签名", 
                    classEntityId, methodName));
        }
        
        // 防止重复注入
        for (FormItemMethod formItemmethod : this.formItemDefinition.getFormItemMethods()) {
            // An entry counts as a duplicate only when the class entity id, method name and the
            // parameter classes at every position are the same.
            if (formItemmethod.getClassEntityId().equals(classEntityId)
                    && formItemmethod.getMethodName().equals(methodName)) {
                boolean equal = true;
                
                if (formItemmethod.getParameterTypes() != null && parameterTypes != null
                        && formItemmethod.getParameterTypes().length == parameterTypes.length) {
                    for (int i = 0; i < parameterTypes.length; i++) {
                        if (formItemmethod.getParameterTypes()[i] != parameterTypes[i]) {
                            equal = false;
                            break;
                        }
                    }
                    
                    if (equal) {
                        throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】重复注册", 
                                classEntityId, methodName));
                    }
                }
            }
        }
        
        // The parameter array passed by the caller is stored as is.
        this.formItemDefinition.addFormItemMethod(new FormItemMethod(classEntityId, methodName, parameterTypes));
        
        return (R) this;
    }
    
    /**
     * This returns the owning form's entity id, which addFormItemMethod uses for its same-solution
     * check.
     */
    public String getFormItemId() {
        return formItemDefinition.getFormId();
    }
    
    public T getDefinition() {
        return formItemDefinition;
    }
    
    /**
     * Registration passes the configured definition to FormItemRegistry. Changes made through the
     * builder after this call still act on the same definition object.
     */
    public void register() {
        ObjectContainer.getInstance(FormItemRegistry.class)
                .registerFormItem(formItemDefinition);
    }
}
