package com.quarevio.xjgame;

import com.quarevio.xjgame.rongim.Audio.AudioFileFunc;
import com.quarevio.xjgame.rongim.RongIM;

import android.net.Uri;

import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.RongCloudService;
import stubs.ShadowRongIM;

/**
 * The start: does the host's part and calls RongIM as the game would. The native side's stand-in
 * prints each callback as it comes. Run it as the README says; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RongIMExample {

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		// Port 0 takes a free port; the property then sends getToken to this local service.
		RongCloudService service = RongCloudService.start(0);
		System.setProperty("rongcloud.api", service.getURL());
		// Every clip reports 500 ms and no preparing delay, so playback can finish within the
		// idling loop below.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ActivityController<xjgame> game = Robolectric.buildActivity(xjgame.class).setup();
		service.joinChatRoom("66688898", "2002", (message, left) -> {
			System.out.println("2002 receives " + message.getContent().getClass().getSimpleName() + ", extra " + message.getContent().getExtra());
			return false;
		});

		RongIM im = RongIM.getInstance();
		// A token the service never issued fails to connect, and RongIM then asks the native side
		// for RongIMGetToken.
		im.SetUserInfo(1001, "Ann", "a token the service never issued");
		// Fetch a token only when the native side was asked for one.
		if (ShadowRongIM.calls.contains("RongIMGetToken()"))
			im.GetToken();
		im.SetGameInfo(3, 7);
		im.sendMessageTest("hello");
		// The recording must exist before sendVoiceMessage reads it.
		Files.write(new File(AudioFileFunc.getAMRFilePath()).toPath(), "#!AMR\n".getBytes("UTF-8"));
		im.sendVoiceMessage(AudioFileFunc.getAMRFilePath());

		service.sendToChatRoom("66688898", "2002", TextMessage.obtain("hi Ann"));
		Uri clip = Uri.fromFile(new File(game.get().getCacheDir(), "clip.amr"));
		// 3_7 is the tag of room 3 table 7, set above; 3_8 belongs to another table.
		for (String extra : new String[] { "3_7", "3_8" }) {
			VoiceMessage voice = VoiceMessage.obtain(clip, 2);
			voice.setExtra(extra);
			service.sendToChatRoom("66688898", "2002", voice);
		}
		im.createDiscussion("table 7");

		// 100 rounds: 2 s on the main looper and at least 1 s of real time for clips to play and
		// release.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		// Destroy before stop, so the game leaves the room while the service still runs.
		game.destroy();
		service.stop();
	}
}
