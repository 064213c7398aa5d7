// Stand-in for the game's native code (see README): a Robolectric shadow of RongIM's six native
// methods. Each call is printed and recorded, in order, in calls.
package stubs;

import com.quarevio.xjgame.rongim.RongIM;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(RongIM.class)
public class ShadowRongIM {

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String call) {
		System.out.println("native <- " + call);
		calls.add(call);
	}

	@Implementation
	public static void RongIMAudioStart() {
		record("RongIMAudioStart()");
	}

	@Implementation
	public static void RongIMAudioResult(int userId) {
		record("RongIMAudioResult(" + userId + ")");
	}

	@Implementation
	public static void RongIMMessageResult(int userId, String message) {
		record("RongIMMessageResult(" + userId + ", " + message + ")");
	}

	@Implementation
	public static void RongIMAudioPlayEnd(int userId) {
		record("RongIMAudioPlayEnd(" + userId + ")");
	}

	@Implementation
	public static void RongIMConnectSuccess() {
		record("RongIMConnectSuccess()");
	}

	@Implementation
	public static void RongIMGetToken() {
		record("RongIMGetToken()");
	}
}
