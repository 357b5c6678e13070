/*
 * Pulls readable text out of a raw MIME body read line by line, preferring text/plain over
 * text/html. parseMessageContent moves between states per part and hands the collected text to
 * processText, which strips tags and bracketed text. parseSubject drops characters above code 128.
 */
package com.torravik.ly.email;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class Parser {

	public boolean parseHeaders() {
		return false;
	}

	public String htmltoText() {
		return "";
	}
	
	
	private static final int NONE = 0;
	private static final int PLAIN = 1;
	private static final int HTML = 2;
	

	public static String parseMessageContent(BufferedReader in) {
		String line = "";
		String plain = "";
		String html = "";
		int state = NONE;
		try {
			String boundary = null;
			while((line = in.readLine()) != null) {
				// The first line starting with "--" is taken as the boundary, and a line equal to
				// it ends the current part.
				if(boundary == null && line.startsWith("--")) {
					boundary = line;
				}
				
				if(state == NONE) {
					if(line.contains("Content-Type: text/plain")) {
						// Skips the part's remaining header lines up to the blank line, so only
						// its body is collected.
						while(true) {
							line = in.readLine();
							if(line == null || line.isEmpty()) {
								break;
							}
						}
						state = PLAIN;
						continue;
					} else if(line.contains("Content-Type: text/html")) {
						while(true) {
							line = in.readLine();
							if(line == null || line.isEmpty()) {
								break;
							}
						}
						state = HTML;
						continue;
					} else if(line.contains("Content-Type: multipart/alternative") && line.contains("boundary=")) {
						int offset = line.indexOf("boundary=") + "boundary=".length();
						// The value may be quoted and followed by other parameters.
						boundary = "--" + line.substring(offset).split(";")[0].replace("\"", "").trim();
						String bildup = "";
						// Only the first part inside the alternative block is kept. Lines are
						// skipped to the first boundary and collected through the next one, then
						// parsed again with the boundary as the first line.
						while(true) {
							line = in.readLine();
							if(line == null || line.equals(boundary)) {
								break;
							}
						}
						while(true) {
							line = in.readLine();
							if(line == null) {
								break;
							}
							bildup += line + "\n";
							if(line.equals(boundary)) {
								break;
							}
						}
						in = new BufferedReader(new StringReader(boundary + "\n" + bildup));
						return parseMessageContent(in);
					}
				} else if(state == PLAIN) {
					if(line.equals(boundary)) {
						state = NONE;
					} else {
						plain += line + "\n";
					}
					continue;
				} else if(state == HTML) {
					if(line.equals(boundary)) {
						state = NONE;
					} else {
						html += line + "\n";
					}
					continue;
				}
			}
		} catch(IOException e) {
			return "";
		}
		if(!plain.isEmpty()) {
			return processText(plain);
		} else {
			return processText(html);
		}
	}
	
	private static String processText(String text) {
		// Removes matches within one line, so "<b>Hi</b> [1] there" becomes "Hi  there".
		text = text.replaceAll("<.*?>", "");
		text = text.replaceAll("\\[.*?\\]", "");
		text = text.trim();
		return text;
	}
	
	public static String parseSubject(String subject) {
		StringBuffer buffer = new StringBuffer();
		// "Café" becomes "Caf", since é is above 128. A null subject throws inside the try and
		// gives "".
		try {
			char[] arr = subject.toCharArray();
			for (int i = 0; i < arr.length; i++) {
				if (arr[i] <= 128) {
					buffer.append(arr[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

}
