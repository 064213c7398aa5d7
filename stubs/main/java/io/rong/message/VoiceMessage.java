// Stand-in for RongCloud's IM client library (see README): only what RongIM uses.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class VoiceMessage extends MessageContent {

	private Uri uri;
	private int duration;

	public static VoiceMessage obtain(Uri uri, int duration) {
		VoiceMessage message = new VoiceMessage();
		message.uri = uri;
		message.duration = duration;
		return message;
	}

	public Uri getUri() {
		return uri;
	}
}
