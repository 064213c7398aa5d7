// Stand-in for RongCloud's IM client library (see README): only what RongIM uses.
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		CHATROOM
	}
}
