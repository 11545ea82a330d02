/*
 * Maps language names to short codes and back using a fixed in-memory table, parses strings into
 * numbers or booleans with a fallback value, extracts non-negative integers from text, and times a
 * garbage-collection request. Both language lookups scan LangsCodes in insertion order and return
 * the first hit or null, so the table's order decides ties. makeNumbersFromString compiles a
 * shared regex on its first call and feeds each match through getIntDef, so the parse helpers also
 * serve number extraction.
 */
package org.welvovan.common;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobalTypeUtils {
	/**
	 * Compiled on the first call to makeNumbersFromString and reused by later calls.
	 */
	static Pattern patternNumbers;

	/**
	 * Method call GC
	 * 
	 * @return dt - elapsed time
	 */

	public static long systemGC() {
		// Wall-clock milliseconds spent inside System.gc(), which only requests a collection, so
		// the figure measures how long the call blocked and may be near zero.
		long start = System.currentTimeMillis();
		System.gc();
		long dt = System.currentTimeMillis() - start;
		return dt;
	}

	/**
	 * Input is lowercased and trimmed, then matched by substring against each name, first entry
	 * wins: "(canada)" gives "en-ca", "an" already hits "afrikaans" and gives "af", and an empty
	 * string matches the first entry too. A null argument throws at toLowerCase.
	 */
	public static String getConvertToLangCode(String lang) {
		lang = lang.toLowerCase().trim();
		int sz = LangsCodes.size();
		for (int i = 0; i < sz; i++) {
			LangCode lc = LangsCodes.get(i);
			if (lc.langs.contains(lang)) {
				return lc.code;
			}
		}
		return null;
	}

	/**
	 * First pass looks for an exact code, second for a code containing the input: "EN-US" is exact
	 * and gives "english (united states)", while "zh" has no exact entry and the second pass
	 * returns "chinese (simplified)" from "zh-cn".
	 */
	public static String getConvertFromLangCode(String code) {
		code = code.toLowerCase().trim();
		int sz = LangsCodes.size();
		for (int i = 0; i < sz; i++) {
			LangCode lc = LangsCodes.get(i);
			if (lc.code.equals(code)) {
				return lc.langs;
			}
		}
		for (int i = 0; i < sz; i++) {
			LangCode lc = LangsCodes.get(i);
			if (lc.code.contains(code)) {
				return lc.langs;
			}
		}
		return null;
	}

	/**
	 * Long.parseLong does not trim, so " 5" or "5L" fall back to defValue, as does null.
	 */
	public static long getLongDef(String string, long defValue) {
		if (string != null) {
			try {
				defValue = Long.parseLong(string);
			} catch (NumberFormatException e) {
			}
		}
		return defValue;
	}

	public static int getIntDef(String string, int defValue) {
		if (string != null) {
			try {
				defValue = Integer.parseInt(string);
			} catch (NumberFormatException e) {
			}
		}
		return defValue;
	}

	/**
	 * Boolean.parseBoolean does not throw; any text other than "true" in any case yields false, so
	 * defValue survives only for null input.
	 */
	public static boolean getBoolDef(String string, boolean defValue) {
		if (string != null) {
			try {
				defValue = Boolean.parseBoolean(string);
			} catch (NumberFormatException e) {
			}
		}
		return defValue;
	}

	/**
	 * Double.parseDouble ignores surrounding whitespace and accepts forms like "1e3" or "NaN",
	 * which are returned as parsed.
	 */
	public static double getDoubleDef(String string, double defValue) {
		if (string != null) {
			try {
				defValue = Double.parseDouble(string);
			} catch (NumberFormatException e) {
			}
		}
		return defValue;
	}

	/**
	 * Выборка в массив всех чисел из строки
	 * 
	 * @param fmt
	 *            - строка для поиска чисел
	 * @return ArrayList<Integer> - массив встретившихся чисел и списке
	 */
	static public ArrayList<Integer> makeNumbersFromString(String fmt, ArrayList<Integer> list) {
		if (patternNumbers == null) {
			patternNumbers = Pattern.compile("-?\\d+");
		}
		// A supplied list is cleared and filled in place and the same object is returned, so the
		// caller's earlier contents are lost.
		if (list == null) {
			list = new ArrayList<Integer>();
		} else {
			list.clear();
		}

		// Every '-' becomes a space, so the pattern's optional minus never matches and all results
		// are non-negative: "a-5,12" and "5-12" both yield [5, 12].
		fmt = fmt.replaceAll("-", " ");// Удаление всех минусов
		Matcher matcher = patternNumbers.matcher(fmt);
		int fst = -1;
		while (matcher.find()) {
			fmt = matcher.group();
			fst = getIntDef(fmt, -1);
			// Runs too long for an int fail getIntDef, come back as -1 and are dropped here, so
			// "99999999999" adds nothing.
			if (fst >= 0) {
				list.add(fst);
			}
		}
		return list;
	}

	/**
	 * Filled by an instance initializer of an anonymous ArrayList subclass, hence the
	 * serialVersionUID; general names precede their regional variants, so lookups by bare name or
	 * bare code land on the general entry first.
	 */
	static final ArrayList<LangCode> LangsCodes = new ArrayList<LangCode>() {
		private static final long serialVersionUID = -5499286909957208448L;

		{
			add(new LangCode("afrikaans", "af"));
			add(new LangCode("albanian", "sq"));
			add(new LangCode("basque", "eu"));
			add(new LangCode("belarusian", "be"));
			add(new LangCode("bulgarian", "bg"));
			add(new LangCode("catalan", "ca"));
			add(new LangCode("chinese (simplified)", "zh-cn"));
			add(new LangCode("chinese (traditional)", "zh-tw"));
			add(new LangCode("croatian", "hr"));
			add(new LangCode("czech", "cs"));
			add(new LangCode("danish", "da"));
			add(new LangCode("dutch", "nl"));
			add(new LangCode("dutch (belgium)", "nl-be"));
			add(new LangCode("dutch (netherlands)", "nl-nl"));
			add(new LangCode("english", "en"));
			add(new LangCode("english (australia)", "en-au"));
			add(new LangCode("english (belize)", "en-bz"));
			add(new LangCode("english (canada)", "en-ca"));
			add(new LangCode("english (ireland)", "en-ie"));
			add(new LangCode("english (jamaica)", "en-jm"));
			add(new LangCode("english (new zealand)", "en-nz"));
			add(new LangCode("english (phillipines)", "en-ph"));
			add(new LangCode("english (south africa)", "en-za"));
			add(new LangCode("english (trinidad)", "en-tt"));
			add(new LangCode("english (united kingdom)", "en-gb"));
			add(new LangCode("english (united states)", "en-us"));
			add(new LangCode("english (zimbabwe)", "en-zw"));
			add(new LangCode("estonian", "et"));
			add(new LangCode("faeroese", "fo"));
			add(new LangCode("finnish", "fi"));
			add(new LangCode("french", "fr"));
			add(new LangCode("french (belgium)", "fr-be"));
			add(new LangCode("french (canada)", "fr-ca"));
			add(new LangCode("french (france)", "fr-fr"));
			add(new LangCode("french (luxembourg)", "fr-lu"));
			add(new LangCode("french (monaco)", "fr-mc"));
			add(new LangCode("french (switzerland)", "fr-ch"));
			add(new LangCode("galician", "gl"));
			add(new LangCode("gaelic", "gd"));
			add(new LangCode("german", "de"));
			add(new LangCode("german (austria)", "de-at"));
			add(new LangCode("german (germany)", "de-de"));
			add(new LangCode("german (liechtenstein)", "de-li"));
			add(new LangCode("german (luxembourg)", "de-lu"));
			add(new LangCode("german (switzerland)", "de-ch"));
			add(new LangCode("greek", "el"));
			add(new LangCode("hawaiian", "haw"));
			add(new LangCode("hungarian", "hu"));
			add(new LangCode("icelandic", "is"));
			add(new LangCode("indonesian", "in"));
			add(new LangCode("irish", "ga"));
			add(new LangCode("italian", "it"));
			add(new LangCode("italian (italy)", "it-it"));
			add(new LangCode("italian (switzerland)", "it-ch"));
			add(new LangCode("japanese", "ja"));
			add(new LangCode("korean", "ko"));
			add(new LangCode("macedonian", "mk"));
			add(new LangCode("norwegian", "no"));
			add(new LangCode("polish", "pl"));
			add(new LangCode("portuguese", "pt"));
			add(new LangCode("portuguese (brazil)", "pt-br"));
			add(new LangCode("portuguese (portugal)", "pt-pt"));
			add(new LangCode("romanian", "ro"));
			add(new LangCode("romanian (moldova)", "ro-mo"));
			add(new LangCode("romanian (romania)", "ro-ro"));
			add(new LangCode("russian", "ru"));
			add(new LangCode("russian (moldova)", "ru-mo"));
			add(new LangCode("russian (russia)", "ru-ru"));
			add(new LangCode("serbian", "sr"));
			add(new LangCode("slovak", "sk"));
			add(new LangCode("slovenian", "sl"));
			add(new LangCode("spanish", "es"));
			add(new LangCode("spanish (argentina)", "es-ar"));
			add(new LangCode("spanish (bolivia)", "es-bo"));
			add(new LangCode("spanish (chile)", "es-cl"));
			add(new LangCode("spanish (colombia)", "es-co"));
			add(new LangCode("spanish (costa rica)", "es-cr"));
			add(new LangCode("spanish (dominican republic)", "es-do"));
			add(new LangCode("spanish (ecuador)", "es-ec"));
			add(new LangCode("spanish (el salvador)", "es-sv"));
			add(new LangCode("spanish (guatemala)", "es-gt"));
			add(new LangCode("spanish (honduras)", "es-hn"));
			add(new LangCode("spanish (mexico)", "es-mx"));
			add(new LangCode("spanish (nicaragua)", "es-ni"));
			add(new LangCode("spanish (panama)", "es-pa"));
			add(new LangCode("spanish (paraguay)", "es-py"));
			add(new LangCode("spanish (peru)", "es-pe"));
			add(new LangCode("spanish (puerto rico)", "es-pr"));
			add(new LangCode("spanish (spain)", "es-es"));
			add(new LangCode("spanish (uruguay)", "es-uy"));
			add(new LangCode("spanish (venezuela)", "es-ve"));
			add(new LangCode("swedish", "sv"));
			add(new LangCode("swedish (finland)", "sv-fi"));
			add(new LangCode("swedish (sweden)", "sv-se"));
			add(new LangCode("turkish", "tr"));
			add(new LangCode("ukranian", "uk"));
		}
	};

	/**
	 * Holds one lowercase name in langs and its code; lookups compare against these values as
	 * stored, so new entries must be lowercase to be found.
	 */
	static class LangCode {
		String langs;
		String code;

		public LangCode(String lang, String code) {
			this.langs = lang;
			this.code = code;
		}
	}

}
