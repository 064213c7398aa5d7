/*
 * The game's activity publishes itself as a static instance, which AudioFileFunc uses for its
 * files directory, and starts RongIM on create and stops it on destroy.
 */
package com.quarevio.xjgame;

import android.app.Activity;
import android.os.Bundle;

import com.quarevio.xjgame.rongim.RongIM;

public class xjgame extends Activity {

	private static xjgame s_pInstance = null;

	public static xjgame getInstance() {
		return s_pInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before RongIM.onInit runs, so getInstance is not null during it.
		s_pInstance = this;
		RongIM.getInstance().onInit();
	}

	@Override
	protected void onDestroy() {
		RongIM.getInstance().OnDestory();
		super.onDestroy();
	}
}
