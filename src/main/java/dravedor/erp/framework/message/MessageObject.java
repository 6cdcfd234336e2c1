package dravedor.erp.framework.message;

/**
 * 推送给客户端的消息
 */
public class MessageObject {

	/** 消息类型，例如ProgressBar */
	public String type;

	/** 消息内容（JSON文本） */
	public String body;

	public MessageObject() {
	}
}
