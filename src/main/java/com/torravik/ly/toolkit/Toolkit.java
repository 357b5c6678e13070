package com.torravik.ly.toolkit;

import com.torravik.ly.R;
import com.torravik.ly.data.SessionHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Digests, the purchase code check and what a pro key unlocks.
 */
public class Toolkit {
	private static final String PRO_KEY_URL = "http://www.appserver.example/pro/validate?key=";

	/**
	 * The md5 digest of the text as lower-case hex.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Asks the app's licence server whether the purchase code is valid. Only its "valid" answer
	 * makes this true; no answer, or any other, is a refusal.
	 */
	public static boolean testProKey(String key) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(PRO_KEY_URL
					+ URLEncoder.encode(key, "UTF-8")).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String answer = in.readLine();
			in.close();
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK && "valid".equals(answer);
		} catch (Exception e) {
			Logger.e("Toolkit", "purchase code check failed", e);
			return false;
		}
	}

	/**
	 * While the free voice is chosen, the first pro voice of the voice list takes its place.
	 */
	public static void setProSettings() {
		String[] voices = ContextHolder.getContext().getResources().getStringArray(R.array.voice_ids);
		if (SessionHandler.Singlton().getVoice().equals(voices[0])) {
			SessionHandler.Singlton().setVoice(voices[1]);
		}
	}
}
