package dravedor.erp.framework.web;

/**
 * 客户端服务调用入口：解析请求报文中的命令，调用服务并返回JSON响应
 */
public interface ServiceController {
	String call(String request);
}
