/*
 * Scans an Indonesian manga page line by line, feeding each line to the inherited handler until
 * the line carrying the ad script marker appears. From that line on, every line up to the next one
 * containing "</div>" is treated as a possible chapter anchor, and those lines bypass the handler.
 * New chapters get increasing dates in reverse page order, and a read failure returns false.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class MangakuParser extends ParserClass {
	public static final String TITLE = "MANGAKU.WEB.ID";
	public static final String CATALOG = "assets://mangaku-web-id.dump";
	public static final String DIRECTORY_NAME = "mangaku-web-id";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://mangaku.web.id";
	public static final long ID = 29440;
	public String getLanguage() { return "IND"; } //INDONESIA
	public String getDirectoryName() { return DIRECTORY_NAME; }


	public MangakuParser(String title, String catalog, String directory, String host, String cover_host, Long parse_id, int image_id) {
		super(title, catalog, directory, host, cover_host, parse_id, image_id);
	}
	
	public MangakuParser(int image_id) {
		// The host doubles as the cover host.
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, image_id);
	}

	static final String TitleUniq = "<title>";
	
	static final String CoverUniq = "<img border=\"0\" height=\"220\"";

	static final String AuthorUniq = "Author(s):";
	static final String AuthorToken1 = "</b>";
	static final String AuthorToken2 = "<br />";

	static final String StatusUniq = "<b>Episodes</b>";
	static final String GenresUniq = "<b>Genre</b>";
	static final String ReadDirUniq = "<b>Type </b>";
	

	final String ChaptersLineBefore = "http://cdn.innity.net/network.js";
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> genres) {
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		long time = System.currentTimeMillis();
		try {
			String line;
			String link, title, dir;
			while ((line = reader.readLine()) != null) {
				mangaComleteReadLine(mItem, line, reader);
				// The marker line itself is the first one checked for an anchor.
				if (line.contains(ChaptersLineBefore)) {
					do {
						link = ParserClass.getLineValue(line, "<a href=\"", "<a href=\"", "\"");
						// Placeholder '#' links and lines without an href are skipped.
						if (link != null && !"#".equals(link)) {
							title = ParserClass.getLineValueAfterUniq(line, "<a href=\"", ">", "</a>");
							// The store directory comes from the link's directory path, reduced by
							// getPathDeepBy with depth 1, placed under the manga directory with a
							// trailing slash.
							dir = GlobalLinksUtils.getDirName(link);
							dir = GlobalLinksUtils.getPathDeepBy(dir, 1);
							dir = GlobalLinksUtils.addPathSlash(mItem.Directory + dir);

							if (link != null && title != null) {
								// Only chapters that getChapterBy does not already find are added
								// and dated.
								boolean _isChapterAdded = mItem.getChapterBy(title, link, dir) != null;

								if (!_isChapterAdded) {
									BaseChapterItem chItem = mItem.createChapterItem();
									chItem.setTitle(title);
									chItem.setLinkDir(link);
									chItem.setStoreDir(dir);

									mItem.Chapters.add(chItem);

									ch_adds.add(chItem);
								}
							}
						}
						
						line = reader.readLine();
					} while (!line.contains("</div>"));
				}
			}
			
			// With n new chapters, the first found gets time + n - 1 and the last gets time.
			int j = 0;
			for (int i = ch_adds.size()-1; i >= 0; --i) {
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(time + j++);
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}
	
}
