// Stand-in for the RongCloud service (see README): it issues tokens over HTTP on loopback, as
// POST /user/getToken.json, and keeps the chat rooms and discussions of the clients in this
// process. Another player joins and sends through joinChatRoom and sendToChatRoom.
package stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RongCloudService {

	private static RongCloudService current = null;

	private HttpServer server;
	private Map<String, String> tokenOwners = new HashMap<String, String>();
	private Map<String, Map<String, RongIMClient.OnReceiveMessageListener>> chatRooms = new HashMap<String, Map<String, RongIMClient.OnReceiveMessageListener>>();
	private Map<String, String> discussionNames = new HashMap<String, String>();
	private Map<String, List<String>> discussionMembers = new HashMap<String, List<String>>();

	/** Starts the service on 127.0.0.1 at port (0: a free one); the clients use the last one started. */
	public static RongCloudService start(int port) throws IOException {
		final RongCloudService service = new RongCloudService();
		service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		service.server.createContext("/user/getToken.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Unlike the RongCloud service, which checks the App-Key, Nonce, Timestamp and
				// Signature headers, this handler ignores them, so a wrong appSecret still gets a
				// token here.
				Map<String, String> form = new HashMap<String, String>();
				for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
					String[] nameValue = field.split("=", 2);
					if (nameValue.length == 2)
						form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
				}
				String userId = form.get("userId");
				String name = form.get("name");
				JSONObject answer = new JSONObject();
				int status = 200;
				if (userId == null || userId.isEmpty() || name == null || name.isEmpty()) {
					status = 400;
					answer.put("code", 1002);
					answer.put("errorMessage", "userId and name are required");
				} else {
					answer.put("code", 200);
					answer.put("userId", userId);
					answer.put("token", service.issueToken(userId));
				}
				byte[] body = answer.toJSONString().getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		service.server.start();
		current = service;
		return service;
	}

	public static RongCloudService getCurrent() {
		return current;
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized String issueToken(String userId) {
		String token = UUID.randomUUID().toString();
		tokenOwners.put(token, userId);
		return token;
	}

	/** The id of the user the token was issued to, or null. */
	public synchronized String getTokenOwner(String token) {
		return tokenOwners.get(token);
	}

	public synchronized void joinChatRoom(String chatRoomId, String userId, RongIMClient.OnReceiveMessageListener listener) {
		if (!chatRooms.containsKey(chatRoomId))
			chatRooms.put(chatRoomId, new LinkedHashMap<String, RongIMClient.OnReceiveMessageListener>());
		chatRooms.get(chatRoomId).put(userId, listener);
	}

	/** False when the user was not a member. */
	public synchronized boolean quitChatRoom(String chatRoomId, String userId) {
		return chatRooms.containsKey(chatRoomId) && chatRooms.get(chatRoomId).remove(userId) != null;
	}

	/** Hands the content to every other member of the room; false, and nothing sent, from a non-member. */
	public synchronized boolean sendToChatRoom(String chatRoomId, String senderId, MessageContent content) {
		Map<String, RongIMClient.OnReceiveMessageListener> members = chatRooms.get(chatRoomId);
		if (members == null || !members.containsKey(senderId))
			return false;
		Message message = new Message(senderId, content);
		for (Map.Entry<String, RongIMClient.OnReceiveMessageListener> member : members.entrySet()) {
			if (!member.getKey().equals(senderId))
				member.getValue().onReceived(message, 0);
		}
		return true;
	}

	/** Creates a discussion of these members and answers its new id. */
	public synchronized String createDiscussion(String name, List<String> memberIds) {
		String id = "discussion-" + (discussionNames.size() + 1);
		discussionNames.put(id, name);
		discussionMembers.put(id, new ArrayList<String>(memberIds));
		return id;
	}

	public synchronized List<String> getDiscussionMembers(String discussionId) {
		return discussionMembers.get(discussionId);
	}
}
