/*
 * Holds the HTTP status and raw answer text that ApiHttpClient.getToken returns.
 */
package com.quarevio.xjgame.rongim;

public class SdkHttpResult {

	private int httpCode;
	private String result;

	public SdkHttpResult(int httpCode, String result) {
		this.httpCode = httpCode;
		this.result = result;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		// The body is inserted unquoted, so the output is valid JSON only when the body is itself
		// JSON.
		return "{\"code\":" + httpCode + ",\"result\":" + result + "}";
	}
}
