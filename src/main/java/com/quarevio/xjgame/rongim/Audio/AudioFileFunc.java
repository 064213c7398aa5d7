package com.quarevio.xjgame.rongim.Audio;

import com.quarevio.xjgame.xjgame;

import java.io.File;

public class AudioFileFunc {

	/**
	 * The game records the clip it sends here, in the app's own files; RongIM deletes it once the
	 * clip has played back.
	 */
	public static String getAMRFilePath() {
		// Throws NullPointerException until the activity's onCreate has set the instance.
		return new File(xjgame.getInstance().getFilesDir(), "record.amr").getAbsolutePath();
	}
}
