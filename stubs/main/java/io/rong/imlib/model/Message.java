// Stand-in for RongCloud's IM client library (see README): only what RongIM uses.
package io.rong.imlib.model;

public class Message {

	private String senderUserId;
	private MessageContent content;

	public Message(String senderUserId, MessageContent content) {
		this.senderUserId = senderUserId;
		this.content = content;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public MessageContent getContent() {
		return content;
	}
}
