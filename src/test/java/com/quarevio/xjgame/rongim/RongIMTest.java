package com.quarevio.xjgame.rongim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.quarevio.xjgame.rongim.Audio.AudioFileFunc;
import com.quarevio.xjgame.xjgame;

import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.RongCloudService;
import stubs.ShadowRongIM;

@RunWith(RobolectricTestRunner.class)
public class RongIMTest {

	private static final String ROOM = "66688898";

	private RongCloudService service;
	private ActivityController<xjgame> game;
	private RongIM im;
	/** What the second player, 2002, receives in the room. */
	private final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());
	private final List<String> calls = ShadowRongIM.calls;
	private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());

	@Before
	public void startGame() throws Exception {
		service = RongCloudService.start(0);
		System.setProperty("rongcloud.api", service.getURL());
		// The singleton is static; clearing it makes getInstance build a new RongIM for this test.
		Field instance = RongIM.class.getDeclaredField("s_pRongIM");
		instance.setAccessible(true);
		instance.set(null, null);
		// calls is static in ShadowRongIM and would keep the last test's calls.
		calls.clear();
		// Every clip lasts 100 ms with no preparing delay, so a few 20 ms idles finish it.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Keeps every player's shadow, so allReleased can check that each reached END.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		game = Robolectric.buildActivity(xjgame.class).setup();
		im = RongIM.getInstance();
		service.joinChatRoom(ROOM, "2002", (message, left) -> received.add(message));
	}

	@After
	public void stopService() {
		service.stop();
	}

	private void logIn() {
		// A token this service issued, so the connect succeeds.
		im.SetUserInfo(1001, "Ann", service.issueToken("1001"));
		im.SetGameInfo(3, 7);
	}

	/** Idles the main looper, where clips play, until the native side has had this call and no player is left unreleased. */
	private void await(String call) throws InterruptedException {
		// At most 500 rounds: 10 s on the looper, at least 5 s real.
		for (int i = 0; i < 500 && !(calls.contains(call) && allReleased()); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(call + " in " + calls, calls.contains(call));
		assertTrue("every player released", allReleased());
	}

	private boolean allReleased() {
		synchronized (players) {
			return players.stream().allMatch(player -> player.getState() == ShadowMediaPlayer.State.END);
		}
	}

	@Test
	public void startJoinsTheRoomAndDestroyLeavesIt() {
		logIn();
		service.sendToChatRoom(ROOM, "2002", TextMessage.obtain("hi"));
		// Callbacks run on the calling thread, so the calls are recorded without waiting.
		assertEquals(List.of("RongIMConnectSuccess()", "RongIMMessageResult(2002, hi)"), calls);

		game.destroy();
		service.sendToChatRoom(ROOM, "2002", TextMessage.obtain("bye"));
		// After destroy the game has left the room, so bye adds no call.
		assertEquals(2, calls.size());
	}

	@Test
	public void onlyAnIssuedTokenConnectsAndOnlyOnce() {
		im.SetUserInfo(1001, "Ann", "never-issued");
		// An unissued token asks the native side for a token instead of connecting.
		assertEquals(List.of("RongIMGetToken()"), calls);
		im.SetUserInfo(1001, "Ann", service.issueToken("1001"));
		im.SetUserInfo(1001, "Ann", service.issueToken("1001"));
		// The second issued token makes no second RongIMConnectSuccess.
		assertEquals(List.of("RongIMGetToken()", "RongIMConnectSuccess()"), calls);
	}

	@Test
	public void getTokenFetchesATokenThatConnects() throws Exception {
		im.SetUserInfo(1001, "Ann", "never-issued");
		im.GetToken();
		assertEquals(List.of("RongIMGetToken()", "RongIMConnectSuccess()"), calls);
	}

	@Test
	public void getTokenLogsAnErrorStatus() throws Exception {
		// An empty name gets status 400 from the service; GetToken logs it and does not connect.
		im.SetUserInfo(1001, "", "never-issued");
		im.GetToken();
		assertEquals(List.of("RongIMGetToken()"), calls);
		assertEquals("400", ShadowLog.getLogsForTag("gettoken error ncode:").get(0).msg);
	}

	@Test
	public void sentTextCarriesNameRoomAndTable() {
		logIn();
		im.sendMessageTest("hello");
		TextMessage text = (TextMessage) received.get(0).getContent();
		// The sender's name and 说： go before the text; the extra is the room and table, 3_7.
		assertEquals("Ann说：hello", text.getContent());
		assertEquals("3_7", text.getExtra());
		// Entry 0 is RongIMConnectSuccess.
		assertEquals("RongIMMessageResult(1001, Ann说：hello)", calls.get(1));
	}

	@Test
	public void sentVoicePlaysBackAndDeletesTheRecording() throws Exception {
		logIn();
		File recording = new File(AudioFileFunc.getAMRFilePath());
		byte[] clip = "#!AMR\nclip".getBytes("UTF-8");
		Files.write(recording.toPath(), clip);
		im.sendVoiceMessage(recording.getPath());
		await("RongIMAudioPlayEnd(1001)");

		VoiceMessage voice = (VoiceMessage) received.get(0).getContent();
		assertEquals("3_7", voice.getExtra());
		// The receiver's uri leads to the same bytes that were recorded.
		assertArrayEquals(clip, Files.readAllBytes(new File(voice.getUri().getPath()).toPath()));
		assertEquals(List.of("RongIMConnectSuccess()", "RongIMAudioResult(1001)", "RongIMAudioPlayEnd(1001)"), calls);
		assertFalse(recording.exists());
		// The sender's own clip plays back once, on one player.
		assertEquals(1, players.size());
	}

	@Test
	public void receivedVoicePlaysForThisTableOnlyAndReleasesEachPlayer() throws Exception {
		logIn();
		// The tags RongIM gives room 12 table 3 and room 1 table 23, where the game now sits.
		im.SetGameInfo(12, 3);
		im.sendMessageTest("");
		im.SetGameInfo(1, 23);
		im.sendMessageTest("");
		calls.clear();
		Uri clip = Uri.fromFile(new File(game.get().getCacheDir(), "clip.amr"));
		Uri unreadable = Uri.fromFile(new File(game.get().getCacheDir(), "unreadable.amr"));
		// Preparing this uri throws IOException, so its clip never plays.
		ShadowMediaPlayer.addException(DataSource.toDataSource(game.get(), unreadable), new IOException("unreadable"));
		// The first clip carries the other table's tag; the unreadable and the last carry this
		// table's.
		String[] tags = { received.get(0).getContent().getExtra(), received.get(1).getContent().getExtra(), received.get(1).getContent().getExtra() };
		Uri[] uris = { clip, unreadable, clip };
		for (int i = 0; i < 3; i++) {
			VoiceMessage voice = VoiceMessage.obtain(uris[i], 3);
			voice.setExtra(tags[i]);
			service.sendToChatRoom(ROOM, "2002", voice);
		}
		await("RongIMAudioPlayEnd(2002)");
		assertEquals(List.of("RongIMAudioResult(2002)", "RongIMAudioResult(2002)", "RongIMAudioPlayEnd(2002)"), calls);
		// Only the two clips for this table reach the native side and get a player; the unreadable
		// one must still release its own.
		assertEquals(2, players.size());
	}

	@Test
	public void discussionIsMadeOfTheCreatorAndTheFixedMember() {
		im.createDiscussion("table 7");
		// Before logIn the client is not connected, so the callback's error is logged.
		assertEquals("--onErrorNOT_CONNECTED", ShadowLog.getLogsForTag("CreateDiscussionCallback").get(0).msg);

		logIn();
		im.createDiscussion("table 7");
		String logged = ShadowLog.getLogsForTag("CreateDiscussionCallback").get(1).msg;
		String id = logged.substring("--onSuccess".length());
		// The creator comes first, then the fixed member 666888.
		assertEquals(List.of("1001", "666888"), service.getDiscussionMembers(id));
	}
}
