package dravedor.erp.framework.core;

import java.util.List;

/**
 * 客户端发送的服务调用命令，由请求报文的JSON解析而来
 */
public class Command {
	/**
	 * 命令类型，为空时按普通服务调用处理
	 */
	public CommandType commandType;

	/**
	 * 调用对象的类型：service、layerForm、layerReport、job、new
	 */
	public String classType;

	/**
	 * 调用对象的类名
	 */
	public String className;

	/**
	 * 方法所调用实例的类型
	 */
	public String instanceType;

	/**
	 * 被调用实例的ID
	 */
	public String instanceId;

	/**
	 * 调用的方法名称
	 */
	public String methodName;

	/**
	 * 方法返回值的类型
	 */
	public String returnType;

	/**
	 * 客户端请求Id
	 */
	public String requestUUID;

	/**
	 * 参数类型名称列表
	 */
	public List<String> argType;

	/**
	 * 参数值列表
	 */
	@SuppressWarnings("rawtypes")
	public List argValue;

	/**
	 * 被调用的实例对象（服务端构造的命令使用）
	 */
	public Object instance;

	public CommandType getCommandType() {
		return commandType;
	}
}
