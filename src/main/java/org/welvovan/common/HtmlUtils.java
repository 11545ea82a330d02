package org.welvovan.common;

import java.util.HashMap;

/**
 * Decodes HTML character references: named ones such as &amp;amp; and numeric ones such as
 * &amp;#169; or &amp;#xA9;. Unknown references stay as they are.
 */
public class HtmlUtils {

	static final HashMap<String, Character> ENTITIES = new HashMap<String, Character>();
	static {
		String[] names = { "amp", "lt", "gt", "quot", "apos", "nbsp", "laquo", "raquo", "mdash", "ndash", "hellip", "copy", "reg", "trade", "lsquo", "rsquo", "ldquo", "rdquo", "bdquo", "middot", "bull", "times", "deg" };
		String chars = "&<>\"'\u00a0\u00ab\u00bb\u2014\u2013\u2026\u00a9\u00ae\u2122\u2018\u2019\u201c\u201d\u201e\u00b7\u2022\u00d7\u00b0";
		for (int i = 0; i < names.length; i++)
			ENTITIES.put(names[i], chars.charAt(i));
	}

	public static String unescape(String s) {
		if (s == null || s.indexOf('&') < 0)
			return s;
		StringBuilder res = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			if (end > i + 1 && end - i <= 10) {
				String name = s.substring(i + 1, end);
				Character ch = null;
				if (name.charAt(0) == '#') {
					try {
						int code = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X') ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
						res.appendCodePoint(code);
						i = end + 1;
						continue;
					} catch (IllegalArgumentException e) {
					}
				} else
					ch = ENTITIES.get(name.toLowerCase());
				if (ch != null) {
					res.append(ch.charValue());
					i = end + 1;
					continue;
				}
			}
			res.append(c);
			i++;
		}
		return res.toString();
	}
}
