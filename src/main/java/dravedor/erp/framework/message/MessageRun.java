package dravedor.erp.framework.message;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.WebSocketManager;
import dravedor.erp.framework.core.WebSocketModel;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过WebSocket（/websocket_erp）向指定用户会话推送消息
 */
public final class MessageRun {

	private MessageRun() {
	}

	/**
	 * 向指定用户会话的WebSocket连接发送消息
	 * 
	 * @param userId        用户ID
	 * @param userSessionId 用户会话编号
	 * @param messageObject 消息
	 */
	public static void sendMessage(String userId, String userSessionId, MessageObject messageObject) {
		if (StringUtils.isBlank(userSessionId)) {
			throw new ERPException(ERPExceptionType.WARN, "UserSessionId不允许为空");
		}
		String message = JSONObject.toJSONString(messageObject);

		WebSocketManager webSocketManager = DataAreaHelper.getInstance(WebSocketManager.class);
		for (WebSocketModel webSocket : webSocketManager.getWebSocketSet()) {
			if (userSessionId.equals(webSocket.getUserSessionId()) && (userId == null || userId.equals(webSocket.getUserId()))) {
				webSocket.sendMessage(message);
			}
		}
	}
}
