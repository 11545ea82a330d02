package org.welvovan.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A key/value bag kept as one string, "key1=value1&key2=value2", with keys and values
 * URL-encoded. A missing key reads as "" or the given default.
 */
public class StringKeyValues {

	final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public String getParam(String key) {
		String v = values.get(key);
		return v != null ? v : "";
	}

	public boolean getParam(String key, boolean def) {
		String v = values.get(key);
		return v != null ? Boolean.parseBoolean(v) : def;
	}

	public int getParam(String key, int def) {
		return GlobalTypeUtils.getIntDef(values.get(key), def);
	}

	public long getParam(String key, long def) {
		return GlobalTypeUtils.getLongDef(values.get(key), def);
	}

	/**
	 * A null value removes the key.
	 */
	public void setParam(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public void setParam(String key, boolean value) {
		values.put(key, String.valueOf(value));
	}

	public void setParam(String key, int value) {
		values.put(key, String.valueOf(value));
	}

	public void setParam(String key, long value) {
		values.put(key, String.valueOf(value));
	}

	/**
	 * Replaces the whole content. Null or empty text leaves the bag empty.
	 */
	public void fromString(String s) {
		values.clear();
		if (s == null || s.length() == 0)
			return;
		try {
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					values.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : values.entrySet()) {
				if (res.length() > 0)
					res.append('&');
				res.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res.toString();
	}
}
