/*
 * Builds a request URL for a text-to-speech service from message text and the voice settings in
 * SessionHandler. createUrl can expand chat acronyms through the lingo table, then cuts the text
 * to the maximum word count. It packs voice, device id, text, speed, language, version and a
 * hashed phone number into a length-prefixed binary record, then appends the record's base64 form
 * to SMS_URL. The lingo table and the base64 alphabet are filled once in the static initializer,
 * and the phone number and device id are fetched once and cached.
 */
package com.torravik.ly.speakService;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.toolkit.ContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

public class UrlCreator {
	/**
	 * Lookups are exact and case-sensitive on whole words, so "lol" is expanded but "LOL" and
	 * "lol," are not.
	 */
	private static Hashtable<String, String> lingo;
	private static String line1 = null;
	private static String uuid = null;
	private static char[] map1;
	
	/**
	 * Replace all with acros regardless of check boxes
	 * @param words each string to be processesed
	 * @return strings with acros replaced with full words
	 */
	private static String[] replace(String[] words) {
		// Changes the caller's array in place and returns the same array.
		for(int i = 0; i < words.length; i++) {
			if(lingo.containsKey(words[i])) {
				words[i] = lingo.get(words[i]);
			}
		}
		return words;
	}
	
	/**
	 * Truncate to snippet of maxWordsRead
	 */
	private static String[] truncate(String text) {
		int limit = SessionHandler.Singlton().getMaxWordsRead();
		// Splitting on a single space turns each extra space into an empty word that counts toward
		// the limit, so "a  b" gives three words.
		String[] words = text.split(" ");
		if(words.length > limit) {
			words = Arrays.copyOfRange(words, 0, limit);
		}
		return words;
	}
	
	/**
	 * Combine back into one string with spaces separating words
	 */
	private static String combine(String[] words) {
		// Every word, the last included, is followed by one space, so the result always ends with
		// a space.
		StringBuilder builder = new StringBuilder();
		for(String word : words) {
			builder.append(word);
			builder.append(" ");
		}
		return builder.toString();
	}
	
	static{
		populateLingo();
		map1 = new char[64];
		int i=0;
		// Fills the standard base64 alphabet: A-Z at 0-25, a-z at 26-51, digits at 52-61, then '+'
		// and '/'.
		for (char c='A'; c<='Z'; c++) map1[i++] = c;
		for (char c='a'; c<='z'; c++) map1[i++] = c;
		for (char c='0'; c<='9'; c++) map1[i++] = c;
		map1[i++] = '+'; map1[i++] = '/';
	}
	
	private static void populateLingo() {
		lingo = new Hashtable<String, String>();
		lingo.put(":-)", "smilie face");
		lingo.put(":)", "smilie face");
		lingo.put(";)", "wink");
		lingo.put(";-)", "wink");
		lingo.put(":-p", "toung out smile");
		lingo.put(":p", "smilie face");
		lingo.put("brb", "be right back");
		lingo.put("imu", "i miss you");
		lingo.put("ttys", "talk to you soon");
		lingo.put("xo", "hug and kiss");
		lingo.put("xoxo", "hugs and kisses");
		lingo.put("lol", "laugh out loud");
		lingo.put("lmao", "laugh my ass off");
		lingo.put("wtf", "wtf");
		lingo.put("f'na", "f in a");
		lingo.put("fna", "f in a");
		lingo.put("ttyl", "talk to you later");
		lingo.put("asap", "A S A P");
		lingo.put("ttfn", "ta ta for now");
		lingo.put("tmi", "too much information");
		lingo.put("tmfi", "too much effing information");
		lingo.put("bs", "bullshit");
		lingo.put("jk", "just kidding");
		lingo.put("j/k", "just kidding");
		lingo.put("gtg", "got to go");
		lingo.put("g2g", "got to go");
		lingo.put("fml", "f my life");
		lingo.put("b4", "before");
		lingo.put("diy", "do it yourself");
		lingo.put("btw", "by the way");
		lingo.put("hw", "homework");
		lingo.put("msg", "message");
		lingo.put("myob", "mine your own business");
		lingo.put("np", "no problem");
		lingo.put("pls", "please");
		lingo.put("k", "okay");
		lingo.put("imo", "in my opinion");
		lingo.put("imusb", "i miss you so bad");
		lingo.put("eta", "estimated time of arival");
		lingo.put("wwjd", "what would jesus do");
		lingo.put("ur", "your");
		lingo.put("idk", "i don't know");
		lingo.put("idc", "i don't care");
		// A second put for an existing key replaces the value, so "lmao" reads as "laughing my ass
		// off".
		lingo.put("lmao", "laughing my ass off");
		lingo.put("lmfao", "laughing my ass off");
		lingo.put("def", "definitely");
		lingo.put("prob", "probably");
		lingo.put("rnt", "are not");
		lingo.put("ur", "your");
	}
	
	private static String getLine1() {
		// Read once from TelephonyManager and kept, though a null result is asked for again on the
		// next call.
		if (line1 == null) {
			TelephonyManager manager = (TelephonyManager) ContextHolder
					.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			line1 = manager.getLine1Number();
		}
		return line1;
	}

	private static String getUuid() {
		if (uuid == null) {
			TelephonyManager manager = (TelephonyManager) ContextHolder
					.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			uuid = manager.getDeviceId();
		}
		return uuid;
	}

	// Builds the speech service URL for the given text
	public static String createUrl(String text) {
		String voice = SessionHandler.Singlton().getVoice();
		int voice_speed = SessionHandler.Singlton().getVoiceSpeed();
		String voice_language = SessionHandler.Singlton().getLocale();

		if (SessionHandler.Singlton().playAcronyms()) {
			// Acronyms are expanded before the second cut, so expansions count toward the limit.
			// With a limit of 3, "brb lol" becomes "be right back laugh out loud " here, then "be
			// right back ".
			text = combine(replace(truncate(text)));
		}
		
		String name = null;
		text = combine(truncate(text));

		try {
			ByteArrayOutputStream outArray = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outArray);
			String addr = hashString(getLine1() + ":null");
			int totalLength = voice.length() + getUuid().length()
					+ text.getBytes("utf8").length + 16 + 12 + 4 + 2
					+ addr.length() + voice_language.length() + 2;

			if ((name != null) && (name.length() > 0))
				totalLength += name.getBytes("utf8").length;

			totalLength++;

			if (Driving.VERSION != null)
				totalLength += 2 + Driving.VERSION.length();

			// This first int and the second block's own int length are both sums worked out by
			// hand, so each must change with any field added to or removed from its block.
			out.writeInt(totalLength);
			
			String pro_key = SessionHandler.Singlton().getProKey();
			if (pro_key == null || SessionHandler.Singlton().getProKey().length() != 16)
			{
				// A key that is missing or not exactly 16 characters is replaced by 16 spaces.
				pro_key = "                ";
			}
			out.write(pro_key.getBytes());
			
			out.writeInt(voice.length());
			out.write(voice.getBytes());

			out.writeInt(getUuid().length());
			out.write(getUuid().getBytes());

			out.writeInt(text.getBytes("utf8").length);
			out.write(text.getBytes("utf8"));

			if ((name != null) && (name.length() > 0)) {
				out.writeByte(name.getBytes("utf8").length);
				out.write(name.getBytes("utf8"));
			} else {
				// name is never set in this method, so a zero length byte is always written.
				out.writeByte(0);
			}

			int versionLength = 0;
			if (Driving.VERSION != null)
				versionLength = Driving.VERSION.length() + 2;
			totalLength = 2 + voice_language.length() + 2 + versionLength;
			if (addr.length() > 0)
				totalLength += addr.length();

			out.writeInt(totalLength);
			// Fixed bytes and the speed byte come first. The optional version and then the
			// language follow, each after a fixed byte and a one-byte length, with '_' in the
			// language written as '-'.
			out.writeByte(0x01);
			out.writeByte(voice_speed);
			if (Driving.VERSION != null) {
				out.writeByte(0x0a);
				out.writeByte(Driving.VERSION.length());
				out.write(Driving.VERSION.getBytes());
			}

			out.writeByte(0x1e);
			out.writeByte(voice_language.length());
			out.write(voice_language.replace('_', '-').getBytes());
			if (addr.length() > 0)
				out.write(addr.getBytes());

			String base64String = base64Encode(outArray.toByteArray());

			outArray.close();
			out.close();

			String url = "https://" + SMS_URL + base64String + "!!";
			return url;

		} catch (Exception localIOException) {
			localIOException.printStackTrace();
		}
		// Any exception while building the record ends here, so callers get null.
		return null;

	}

	private static String base64Encode(byte[] in) {
		int iLen = in.length;
		// output length without padding
		int oDataLen = (iLen * 4 + 2) / 3;

		// output length padded to a multiple of 4
		int oLen = ((iLen + 2) / 3) * 4;

		char[] out = new char[oLen];

		// encoding loop will read 3 bytes and write 4 bytes
		int oDataI = 0;
		for (int i = 0; i < iLen;) {

			// first byte in 3 byte sequence
			int i0 = in[i++] & 0xff;

			// second byte in 3 byte sequence. If we have reached end of array
			// do not read
			int i1 = i < iLen ? in[i++] & 0xff : 0;

			// third byte in 3 byte sequence. If we have reached end of array
			// do not read
			int i2 = i < iLen ? in[i++] & 0xff : 0;

			// Each group of 3 bytes is split in to 4 six-bit values
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;

			out[oDataI++] = map1[o0];
			out[oDataI++] = map1[o1];
			out[oDataI] = oDataI < oDataLen ? map1[o2] : '=';
			oDataI++;
			out[oDataI] = oDataI < oDataLen ? map1[o3] : '=';
			oDataI++;

		}
		return new String(out);
	}

	private static final String SMS_URL = "sms.ispeech.org/?";

	private static String hashString(String addr) {
		// Each character's code plus its index plus a fixed offset is written in decimal with a
		// trailing colon, so "AB" gives "445609:445611:".
		char[] chars = addr.toCharArray();
		String hash = "";
		for (int x = 0; x < chars.length; x++) {
			int y = chars[x];
			y += x + 445544;
			hash += String.valueOf(y) + ":";
		}
		return hash;
	}
}
