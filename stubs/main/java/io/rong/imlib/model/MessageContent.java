// Stand-in for RongCloud's IM client library (see README): only what RongIM uses.
package io.rong.imlib.model;

public abstract class MessageContent {

	private String extra;

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
