/*
 * Turns titles, author names and free text into lowercase search keys appended to a caller-owned
 * list, skipping keys the list already contains via List.contains. Smaller helpers normalise one
 * key, cut a URL down to its host, and reorder a comma-separated author name into readable form.
 */
package org.welvovan.common;

import java.util.ArrayList;
import java.util.List;

public class SearchHelper {

	/**
	 * Each alias loses case, apostrophes, '!', '.', '~' and all whitespace, so "Don't Stop!"
	 * becomes "dontstop"; an alias with the ellipsis character also gets a variant with three
	 * dots, added after the dots were stripped.
	 */
	public static void addTitlesSearchKeywords(ArrayList<String> keys, ArrayList<String> dstTitleAliases) {
		if (dstTitleAliases != null) {
			for (String as : dstTitleAliases) {
				as = as.toLowerCase().replaceAll("['!.~]", "").replaceAll("\\s+", "");
				if (!keys.contains(as)) {
					keys.add(as);
				}
				if (as.contains("\u2026")) {// Добавим символов точки
					keys.add(as.replace("\u2026", "..."));
				}
			}
		}
	}

	/**
	 * делит имена авторов на отдельные слова и добавляет в общую линию ключей
	 * 
	 * @param dstAuthors
	 *            сырая строка с разделёнными запятыми именами
	 * @param dstKeys
	 */
	public static void addAuthorsSearchKeywords(String dstAuthors, List<String> dstKeys) {
		if (dstAuthors != null) {
			// "Ivan Petrov, Anna" yields ivan, petrov, anna; reassigning words inside the loop
			// does not disturb the outer iteration, which holds the original array.
			String[] words = dstAuthors.toLowerCase().split(",");
			for (String auth : words) {
				words = auth.trim().split(" ");
				for (String authword : words) {
					if (authword.length() > 0 && !dstKeys.contains(authword))
						dstKeys.add(authword.trim());
				}
			}
		}
	}

	/**
	 * Each non-whitespace character becomes its own key, so "山田" gives two keys.
	 */
	public static void addJapaneseAuthorsSearchKeywords(String dstAuthors, List<String> dstKeys) {
		if (!GlobalStringUtils.isEmpty(dstAuthors)) {
			for (int i = 0; i < dstAuthors.length(); i++) {
				String key = String.valueOf(dstAuthors.charAt(i)).trim();
				if (key.length() > 0 && !dstKeys.contains(key)) {
					dstKeys.add(key);
				}
			}
		}
	}

	/**
	 * Splits by newline, then '/' or '.', then comma, then single space, normalising each word:
	 * "Sci-Fi/Fantasy, Epic" gives scifi, fantasy, epic.
	 */
	public static void addKeyWords(String dstAuthors, List<String> dstKeys) {
		if (!GlobalStringUtils.isEmpty(dstAuthors)) {
			String[] lines = dstAuthors.split("\n");
			for (String line : lines) {
				if (!GlobalStringUtils.isEmpty(line)) {
					String[] items = line.trim().split("[/.]");
					for (String item : items) {
						if (!GlobalStringUtils.isEmpty(item)) {
							// Все буквы переведём в нижний регистр
							// дополнительно исключим все спец символы
							String sub_items[] = item.trim().split(",");
							for (String sub : sub_items) {
								if (!GlobalStringUtils.isEmpty(sub)) {
									String[] subsets = sub.split(" ");
									for (String word : subsets) {
										word = makeKeyWord(word);
										if (GlobalStringUtils.isNotEmpty(word) && !dstKeys.contains(word)) {
											dstKeys.add(word);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public static String makeKeyWord(String key_raw) {
		// Trims, lowercases and strips the characters - + ^ ' " *.
		return key_raw.trim().toLowerCase().replaceAll("[-+^'\"*]", "");
	}

	public static String makePrettyHost(String str) {
		int begin = str.indexOf("://");
		if (begin < 0) {
			begin = 0;
		} else {
			begin += 3;
		}
		int end = str.indexOf('/', begin);
		if (end < 0) {
			str = str.substring(begin).trim().toLowerCase();
		} else {
			str = str.substring(begin, end).trim().toLowerCase();
		}
		return str;
	}

	/**
	 * Формирование читабельного имени с удалением уточнений в скобках, переделкой имени и наоборот в обоюдном порядке
	 */
	public static String makeAuthorsLine(String authors) {
		// Parenthesised parts go first, then "Petrov, Ivan (ed.)" becomes "Ivan Petrov"; if the
		// first part has two or more words all parts are rejoined with ", ", otherwise only the
		// first two are swapped and any further parts are dropped.
		final String valid = GlobalStringUtils.removeBraces(authors.trim(), true).trim();
		String[] nm = valid.split(",");
		if (nm.length >= 2) {
			StringBuilder res = new StringBuilder();
			nm[0] = nm[0].trim();
			if (nm[0].split(" ").length >= 2) {// имя идёт сразу первым..
				for (String name : nm) {
					if (res.length() > 0) {
						res.append(", ");
					}
					res.append(name.trim());
				}
			} else {// переперемена авторов..
				res.append(nm[1].trim()).append(" ").append(nm[0]);
			}
			return res.toString();
		}
		return valid;
	}
}
