// Stand-in for RongCloud's IM client library (see README): only what RongIM uses. It talks to the
// service stand-in, stubs.RongCloudService, in this process; callbacks run on the calling thread.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import stubs.RongCloudService;

import java.util.ArrayList;
import java.util.List;

public class RongIMClient {

	private static RongIMClient sInstance = null;
	private static OnReceiveMessageListener sListener = null;

	/** The connected user's id, null until a connect succeeds. */
	private String userId = null;

	public enum ErrorCode {
		NOT_INIT(1), NOT_CONNECTED(2), NOT_IN_CHATROOM(3);

		private int value;

		ErrorCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public interface ConnectCallback {
		void onTokenIncorrect();

		void onSuccess(String userId);

		void onError(ErrorCode errorCode);
	}

	public interface OperationCallback {
		void onSuccess();

		void onError(ErrorCode errorCode);
	}

	public interface CreateDiscussionCallback {
		void onSuccess(String discussionId);

		void onError(ErrorCode errorCode);
	}

	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}

	/** Each init starts a new client, not connected. */
	public static void init(Context context) {
		sInstance = new RongIMClient();
	}

	public static RongIMClient getInstance() {
		return sInstance;
	}

	public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		sListener = listener;
	}

	public static void connect(String token, ConnectCallback callback) {
		if (sInstance == null) {
			callback.onError(ErrorCode.NOT_INIT);
			return;
		}
		String userId = RongCloudService.getCurrent().getTokenOwner(token);
		if (userId == null) {
			callback.onTokenIncorrect();
			return;
		}
		sInstance.userId = userId;
		callback.onSuccess(userId);
	}

	/**
	 * defMessageCount is ignored in this stub; the real client pulls up to that many recent room
	 * messages on joining.
	 */
	public void joinChatRoom(String chatRoomId, int defMessageCount, OperationCallback callback) {
		if (userId == null) {
			callback.onError(ErrorCode.NOT_CONNECTED);
			return;
		}
		RongCloudService.getCurrent().joinChatRoom(chatRoomId, userId, sListener);
		callback.onSuccess();
	}

	public void quitChatRoom(String chatRoomId, OperationCallback callback) {
		if (userId != null && RongCloudService.getCurrent().quitChatRoom(chatRoomId, userId))
			callback.onSuccess();
		else
			callback.onError(ErrorCode.NOT_IN_CHATROOM);
	}

	/**
	 * The conversation type and push arguments are ignored in this stub, and every send goes to
	 * the chat room named by targetId, whereas the real client also sends to private, group and
	 * discussion conversations.
	 */
	public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
		Message message = new Message(userId, content);
		callback.onAttached(message);
		if (userId == null)
			callback.onError(message, ErrorCode.NOT_CONNECTED);
		else if (!RongCloudService.getCurrent().sendToChatRoom(targetId, userId, content))
			callback.onError(message, ErrorCode.NOT_IN_CHATROOM);
		else
			callback.onSuccess(message);
	}

	public void createDiscussion(String name, List<String> userIdList, CreateDiscussionCallback callback) {
		if (userId == null) {
			callback.onError(ErrorCode.NOT_CONNECTED);
			return;
		}
		List<String> members = new ArrayList<String>();
		members.add(userId);
		members.addAll(userIdList);
		callback.onSuccess(RongCloudService.getCurrent().createDiscussion(name, members));
	}
}
