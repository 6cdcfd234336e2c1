package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class CommandHelper {

    /**
     * 类型对应的Class对象
     */
    private static Map<String, Class<?>> classTypes = new HashMap<String, Class<?>>();

    /**
     * 添加配置信息中没有定义的类型
     *
     * @param type  类型
     * @param cls 类型对应的Class对象
     */
    public static void addClassType(String type, Class<?> cls) {
        classTypes.put(type, cls);
    }

    /**
     * 根据配置信息中的类型获取Class对象
     *
     * @param type 类型
     * @return 类型对应的Class对象
     * @throws ClassNotFoundException 类型无法加载时抛出
     */
    public static Class<?> getClass(String type) throws ClassNotFoundException {
        Class<?> classType = classTypes.get(type);
        if (classType == null) {
            classType = Thread.currentThread().getContextClassLoader().loadClass(type);
        }
        return classType;
    }

    /**
     * 根据一般信息创建命令实例
     *
     * @param classType    类型
     * @param className        类方法所在类
     * @param instanceType    方法所调用实例的类型：静态调用（static）、参数调用（param）、配置信息调用（new）、全局资源调用（resource）
     * @param instanceId    被调用实例的ID：静态调用和new的会空，参数调用的为参数名称，配置信息和全局资源的根据具体信息填写ID
     * @param methodName 命令方法的名称
     * @param returnType 返回参数的类型
     * @param instance    实例对象
     * @return 命令实例
     */
    private static Command buildCommand(String classType, String className, String instanceType, String instanceId, String methodName, String returnType, Object instance) {
        Command command = new Command();
        command.classType = classType;
        command.className = className;
        command.instanceType = instanceType;
        command.instanceId = instanceId;
        command.methodName = methodName;
        command.returnType = returnType;
        command.instance = instance;
        return command;
    }

    /**
     * 创建从指类型和信息创建实例命令
     *
     * @param classType    类型
     * @param className        创建实例的类
     * @param methodName 调用的方法名称
     * @param returnType 调用的方法返回参数类型
     * @return 命令实例
     */
    public static Command createNew(String classType, String className, String methodName, String returnType) {
        return buildCommand(classType, className, "new", null, methodName, returnType, null);
    }

    /**
     * 创建从实例创建命令
     *
     * @param instance 实例对象
     * @param methodName 调用的方法名称
     * @param returnType 调用的方法返回参数类型
     * @return 命令实例
     */
    public static Command createInstance(Object instance, String methodName, String returnType) {
        return buildCommand(null, null, null, null, methodName, returnType, instance);
    }

    /**
     * 根据配置信息中的整理信息创建命令
     *
     * @param xml 信息
     * @return 命令
     */
    public static Command createCommand(Element xml) {
        Command command = new Command();
        Element eClass = xml.element("Class");
        command.classType = eClass.elementText("Type");
        command.className = eClass.elementText("Name");
        command.instanceType = eClass.elementText("InstanceType");
        command.instanceId = eClass.elementText("InstanceId");
        Element eMethod = xml.element("Method");
        command.methodName = eMethod.elementText("Name");
        command.returnType = eMethod.elementText("ReturnType");
        Element eArgs = eMethod.element("Args");
        int argCount = eArgs.elements().size();
        command.argType = new ArrayList<String>();
        command.argValue = new ArrayList<String>();
        for (int i = 0; i < argCount; i++) {
            Element child = (Element) eArgs.elements().get(i);
            command.argType.add(child.attributeValue("type"));
            command.argValue.add(child.attributeValue("value"));
        }
        return command;
    }
}
