package dravedor.erp.framework.core;

import java.util.Set;

/**
 * WebSocket连接管理器（按数据区隔离）
 */
public interface WebSocketManager {
	Set<WebSocketModel> getWebSocketSet();

	void addWebSocket(WebSocketModel webSocket);

	void removeWebSocket(WebSocketModel webSocket);
}
