package org.welvovan.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class GlobalStringUtils {
	public static final long HOUR_IN_MILLIS = 60 * 60 * 1000;
	public static final long MINUTE_IN_MILLIS = 60 * 1000;
	public static final long SECOND_IN_MILLIS = 1000;

	/**
	 * True only when a '(' has a ')' somewhere after it, so ")(" gives false. Null input throws.
	 */
	public static boolean hasBraces(String str) {
		boolean res = false;
		final int left = str.indexOf('(');
		if (left >= 0) {
			final int right = str.indexOf(')', left);
			if (left < right) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Each '(' is paired with the first ')' after it, with no nesting. With crop_content true the
	 * rest of the string is processed again, so every pair goes: "a (b) c (d)" becomes "a  c ".
	 * With false only the first pair goes. A '(' with no later ')' leaves the string unchanged.
	 */
	public static String removeBraces(String str, boolean crop_content) {
		final int left = str.indexOf('(');
		if (left >= 0) {
			final int right = str.indexOf(')', left);
			if (right >= 0) {
				if (crop_content) {
					str = str.substring(0, left) + removeBraces(str.substring(right + 1), true);
				} else {
					str = str.substring(0, left) + str.substring(right + 1);
				}
			}
		}
		return str;
	}

	/**
	 * Finds token from index from, then prefix after it, then postfix after that, and returns the
	 * trimmed text between prefix and postfix. Returns null if any step fails. end <= 0 means no
	 * limit; otherwise each match must start at or before end.
	 */
	static public String getLineValue(StringBuilder html, String token, String prefix, String postfix, int from, int end) {
		String res = null;
		int token_p = html.indexOf(token, from);
		if (token_p >= 0 && (end <= 0 || token_p <= end)) {
			int prefix_p = html.indexOf(prefix, token_p);
			if (prefix_p >= 0 && (end <= 0 || prefix_p <= end)) {
				// Skips the prefix itself, so the postfix search and the result both begin after
				// it.
				prefix_p += prefix.length();
				int postfix_p = html.indexOf(postfix, prefix_p);
				if (postfix_p >= 0 && (end <= 0 || postfix_p <= end))
					res = html.substring(prefix_p, postfix_p).trim();
			}
		}
		return res;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * Keeps max_len / 2 chars from each end around "...", so the result can be up to 3 chars
	 * longer than max_len. For example "abcdefghij" with max_len 6 gives "abc...hij". Null or
	 * blank text comes back unchanged.
	 */
	public static String shortText(String text, int max_len) {
		int len = 0;
		if (isNotEmpty(text)) {
			len = text.length();
		}
		if (len > max_len) {
			int ins_len = max_len / 2;
			text = text.substring(0, ins_len) + "..." + text.substring(len - ins_len);
		}
		return text;
	}

	/**
	 * 
	 * @param list
	 *            - List<Strings>
	 * @param div
	 *            - delimeter
	 * @return String
	 */
	public static String getListToString(List<String> list, String div) {
		// The delimiter goes in only once the builder is non-empty, so leading empty items add no
		// delimiter.
		StringBuilder res = new StringBuilder();
		for (String item : list) {
			if (res.length() > 0) {
				res.append(div);
			}
			res.append(item);
		}
		return res.toString();
	}

	/**
	 * 
	 * @param list
	 *            - List<String>
	 * @param line
	 *            - Strings separated by div
	 * @param div
	 *            - delimeter
	 */
	public static void setListFromString(List<String> list, String line, String div) {
		// div is a regular expression. Trailing empty items are dropped by split. The list is
		// appended to, not cleared.
		if (line != null) {
			String[] vals = line.split(div);
			for (String item : vals) {
				list.add(item.trim());
			}
		}
	}

	@Deprecated
	public static String getWrongStringToMD5(String s) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuffer MD5Hash = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				MD5Hash.append(h);
			}
			return MD5Hash.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Создание правильного MD5 хэша
	 * 
	 * @param password
	 * @return md5Hex
	 */
	public static String md5Hex(String password) {
		// Always 32 lowercase hex chars from UTF-8 bytes, or "" if MD5 or UTF-8 is unavailable.
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(password.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				String s = Integer.toHexString(0xFF & hash[i]);
				if (s.length() == 1) {
					hexString.append('0');
				}
				hexString.append(s);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getArgumentByFlag(String[] args, String flag, String default_arg) {
		// Only the first occurrence of flag counts; a flag in last place gives default_arg.
		String res = default_arg;
		for (int i = 0; i < args.length; i++) {
			String cmd = args[i];
			if (cmd.equals(flag)) {
				if (i + 1 < args.length) {
					res = args[i + 1];
				}
				break;
			}
		}
		return res;
	}

	/**
	 * 
	 * @param start_dt
	 *            - start time
	 * @param end_dt
	 *            - end time
	 * @param hour
	 *            - message for output - example ("h");
	 * @param min
	 *            - message for output - example ("m");
	 * @param sec
	 *            - message for output - example ("s");
	 * @return String
	 */
	public static String getTimeLength(long start_dt, long end_dt, String hour, String min, String sec) {
		// Returns " - " if either time is 0, and " -- " for under a second or a negative span.
		// Example: a difference of 3725000 ms gives "1 h 2 m 5 s". Once hours > 0, zero minutes
		// and seconds are still printed.
		String res = " - ";
		if (start_dt != 0 && end_dt != 0) {
			long hours, min_sec, minutes, seconds, mil_sec;
			long difference = end_dt - start_dt;
			// Long division already truncates, so floor and round change nothing.
			hours = (long) Math.round(Math.floor(difference / HOUR_IN_MILLIS));
			min_sec = difference - (hours * HOUR_IN_MILLIS);
			minutes = (long) Math.round(Math.floor(min_sec / MINUTE_IN_MILLIS));
			mil_sec = min_sec - (minutes * MINUTE_IN_MILLIS);
			seconds = (long) Math.round(Math.floor(mil_sec / SECOND_IN_MILLIS));
			if (hours > 0) {
				res = String.valueOf(hours) + " " + hour + " " + String.valueOf(minutes) + " " + min + " " + String.valueOf(seconds) + " " + sec;
			} else if (minutes > 0) {
				res = String.valueOf(minutes) + " " + min + " " + String.valueOf(seconds) + " " + sec;
			} else if (seconds > 0) {
				res = String.valueOf(seconds) + " " + sec;
			} else {
				res = " -- ";
			}
		}
		return res;
	}

	/**
	 * Preparing variables PARSER_STATE_NORMAL = 0; PARSER_STATE_ESCAPE = 1;
	 * PARSER_STATE_UNICODE_ESCAPE = 2;
	 */
	private static int PARSER_STATE_NORMAL = 0;
	/**
	 * The switch below uses the literals 1 and 2, so these values must stay as they are.
	 */
	private static int PARSER_STATE_ESCAPE = 1;
	private static int PARSER_STATE_UNICODE_ESCAPE = 2;

	/**
	 * Converts text with unicode escaping ("\u1234") into a human readable format.
	 * 
	 * @param text
	 *            The text to convert. Can contain regular text and unicode escapes.
	 * @return The human readable representation of the text.
	 */
	public static String convertUnicodeEscape(String text) {
		// Every input char gives at most one output char, so input length is enough. A trailing
		// lone backslash is kept, "\\\\" stays as two backslashes, and an escape cut short at the
		// end is dropped.
		char[] result = new char[text.length()];
		int wp = 0;
		int parserState = PARSER_STATE_NORMAL;
		char unicodeChar = 0;
		char unicodeCounter = 0;
		char readChar = ' ';
		for (int idx = 0; idx < text.length(); idx++) {
			readChar = text.charAt(idx);
			switch (parserState) {
			case 1: {
				// Parser is in escape mode - check for unicode escape
				if (readChar == 'u') {
					parserState = PARSER_STATE_UNICODE_ESCAPE;
					unicodeChar = 0;
				} else {
					// Wrong escape. Add previously consumed backslash and
					// current char
					result[wp++] = '\\';
					result[wp++] = readChar;
					parserState = PARSER_STATE_NORMAL;
				}
			}
				break;
			case 2: {
				// Parser is in unicode escape mode - aggregate hex values to
				// unicodeChar
				if (readChar >= '0' && readChar <= '9') {
					unicodeChar = (char) ((unicodeChar << 4) + readChar - 0x30);
				} else if (readChar >= 'a' && readChar <= 'f') {
					unicodeChar = (char) ((unicodeChar << 4) + 10 + readChar - 'a');
				} else if (readChar >= 'A' && readChar <= 'F') {
					unicodeChar = (char) ((unicodeChar << 4) + 10 + readChar - 'A');
				} else {
					throw new IllegalArgumentException("Malformed unicode escape");
				}
				// 4 chars parsed?
				if (++unicodeCounter == 4) {
					// save unicodeChar
					result[wp++] = unicodeChar;
					parserState = PARSER_STATE_NORMAL;
					unicodeCounter = 0;
				}
			}
				break;
			default: {
				// Parser in Normal mode - check for escape char
				if (readChar == '\\') {
					parserState = PARSER_STATE_ESCAPE;
				} else {
					// Trivial case - just copy over
					result[wp++] = readChar;
				}
			}
				break;
			}
		}
		// Check if we messed up the escaping on text end
		if (parserState == PARSER_STATE_ESCAPE) {
			// Restore the unused backslash
			result[wp++] = readChar;
		}
		return (new String(result, 0, wp));
	}

	/**
	 * Null gives "". Only the exact "<br />" becomes a newline; every other tag is dropped from
	 * '<' to the next '>', and the result is trimmed.
	 */
	public static String fromHtmlToString(String htmlstring) {
		String res = "";
		if (htmlstring == null) {
			res = "";
		} else {
			htmlstring = htmlstring.replace("<br />", "\n");
			StringBuilder result = new StringBuilder();
			int open = 0;
			int close = htmlstring.indexOf('<', open);
			if (close >= 0) {
				result.append(htmlstring.substring(open, close));
				boolean finish = false;
				while (open >= 0 && close >= 0 && !finish) {
					// open is the end of the current tag and close the start of the next one.
					// After the last tag, close becomes the length so the tail is kept.
					open = htmlstring.indexOf('>', close);
					if (open < 0) {
						result.append(htmlstring.substring(close));
						break;
					}
					close = htmlstring.indexOf('<', open);
					if (close < 0) {
						finish = true;
						close = htmlstring.length();
					}
					String sub = htmlstring.substring(open + 1, close);
					result.append(sub);
				}
			} else {
				result.append(htmlstring);
			}
			res = result.toString().trim();
		}
		return res;
	}

	/*
	 * --------------------------------- Сравнение для естественной сортировки --
	 * ---------------------------------
	 */
	static int naturalCompare(String a, String b) {
		return naturalCompareProcess(a, b, 0, 0);
	}

	/**
	 * Compares the digit runs at the given positions of both strings as numbers.
	 * The longer run is greater; for runs of equal length the first differing digit decides.
	 * As soon as neither side has a digit, the result found so far is returned.
	 */
	private static int naturalCompareProcess(String a, String b, int aStart, int bStart) {
		char chA;
		char chB;
		int result = 0;
		while (true) {
			chA = charAt(a, aStart);
			chB = charAt(b, bStart);
			if (Character.isDigit(chA) || Character.isDigit(chB)) {
				// A is not a digit; it is lesser
				if (!Character.isDigit(chA)) {
					result = -1;
					break;
				}
				// B is not a digit; it is lesser
				if (!Character.isDigit(chB)) {
					result = 1;
					break;
				}
				// If we have not broken the loop yet, both are digits
				// Compare the values of the digits!
				if (chA < chB) {
					if (result == 0) {
						result = -1;
					}
				} else if (chA > chB) {
					if (result == 0) {
						result = 1;
					}
				}
				// If they are equal, check to see if we ran out of
				// characters on either side. If so, return result
				else if (chA == 0 && chB == 0) {
					break;
				}
			}
			// Neither side is a digit: the digit runs are over
			else {
				break;
			}
			aStart++;
			bStart++;
		}
		return result;
	}

	// Helper method
	public static char charAt(String s, int i) {
		// Returns '\0' at or past the end, which ends a digit run; a negative index still throws.
		if (i >= s.length()) {
			return 0;
		} else {
			return s.charAt(i);
		}
	}
}
