/*
 * Gets a user's IM token from the RongCloud server API. It form-encodes the user's id, name and
 * portrait, then signs the request with a SHA-1 hex digest of the app secret, a random nonce and
 * the Unix time in seconds. It POSTs the form and returns the HTTP status together with the body
 * read as UTF-8 text, error bodies included.
 */
package com.quarevio.xjgame.rongim;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class ApiHttpClient {

	public static SdkHttpResult getToken(String appKey, String appSecret, String userId, String userName, String portraitUri, FormatType format) throws Exception {
		String body = "userId=" + URLEncoder.encode(userId, "UTF-8")
				+ "&name=" + URLEncoder.encode(userName, "UTF-8")
				+ "&portraitUri=" + URLEncoder.encode(portraitUri, "UTF-8");
		String nonce = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		StringBuilder signature = new StringBuilder();
		// The digest covers secret, nonce and timestamp joined in that order. The nonce and
		// timestamp also go out as headers so the service can recompute the signature.
		for (byte b : MessageDigest.getInstance("SHA-1").digest((appSecret + nonce + timestamp).getBytes("UTF-8"))) {
			// %02x keeps the leading zero so each byte gives two hex digits: byte 0x0a gives "0a",
			// and the 20-byte SHA-1 digest gives 40 characters.
			signature.append(String.format("%02x", b));
		}

		// The service's address is the system property rongcloud.api, by default RongCloud's own.
		URL url = new URL(System.getProperty("rongcloud.api", "https://api.cn.ronghub.com") + "/user/getToken." + format);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("App-Key", appKey);
		conn.setRequestProperty("Nonce", nonce);
		conn.setRequestProperty("Timestamp", timestamp);
		conn.setRequestProperty("Signature", signature.toString());
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();

		int code = conn.getResponseCode();
		// For statuses from 400 up, getInputStream would throw, so the error stream is read
		// instead. The failure body then comes back in the result rather than as an exception.
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		int bytesRead = 0;
		byte[] buffer = new byte[1024];
		while ((bytesRead = in.read(buffer)) != -1) {
			answer.write(buffer, 0, bytesRead);
		}
		in.close();
		return new SdkHttpResult(code, answer.toString("UTF-8"));
	}
}
