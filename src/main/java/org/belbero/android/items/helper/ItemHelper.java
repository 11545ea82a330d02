/*
 * Static helpers that move chapter and character items between memory and storage forms. Chapters
 * are read from the attributes of an XML node and written to a backup writer under the same
 * attribute names, so the two methods must change together. Characters are read from cursor rows
 * by column position and written into ContentValues by column name, and one helper gathers chapter
 * ids into an array.
 */
package org.belbero.android.items.helper;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.belbero.android.backup.BackUpCommandsWriter;
import org.belbero.android.items.ChapterItem;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ItemHelper {

	/**
	 * Copies each chapter's id into an array in list order; an empty list gives an empty array.
	 */
	public static long[] getChaptersToIds(ArrayList<? extends BaseChapterItem> chapers)  {
		long[] ids = new long[chapers.size()];
		for (int i = 0; i < chapers.size(); i++) {
			ids[i] = chapers.get(i).id;
		}
		return ids;
	}

    /**
     * Returns without changes for a null node or one without attributes. Otherwise every attribute
     * read below must be present, since getNamedItem returns null for an absent name and the
     * getNodeValue call on it would throw. Numeric attributes that do not parse raise
     * NumberFormatException.
     */
    public static void LoadChapterXML(ChapterItem chItem, Node node) throws NumberFormatException {
        if (node == null) return;
        NamedNodeMap attr = node.getAttributes();
        if (attr==null) return;

        chItem.setTitle(attr.getNamedItem("title").getNodeValue());
        chItem.date = Long.parseLong(attr.getNamedItem("date").getNodeValue());

        chItem.storeDir = attr.getNamedItem("store_dir").getNodeValue();
        chItem.linkDir = attr.getNamedItem("dir").getNodeValue();
        chItem.setPages(attr.getNamedItem("pages").getNodeValue());

        // A flag is true only for the exact string "1"; any other value, such as "true", reads as
        // false.
        chItem.isRead = attr.getNamedItem("is_read").getNodeValue().equals("1");
        chItem.isBookmark = attr.getNamedItem("is_bookmark").getNodeValue().equals("1");
        chItem.isOldest = attr.getNamedItem("is_favorite").getNodeValue().equals("1");
        chItem.pageIndex = Integer.parseInt(attr.getNamedItem("page_index").getNodeValue());
        chItem.startDt = Long.parseLong(attr.getNamedItem("start_dt").getNodeValue());
        chItem.endDt = Long.parseLong(attr.getNamedItem("end_dt").getNodeValue());
	}

    /**
     * Writes the same keys LoadChapterXML reads; only the title is URL-encoded, as UTF-8.
     */
    public static void SaveChapterInBackUp(ChapterItem chItem, BackUpCommandsWriter writer) throws IOException {
        writer.writeValue("title", URLEncoder.encode(chItem.title, "utf-8"));
        writer.writeValue("date", String.valueOf(chItem.date));

        writer.writeValue("store_dir", chItem.storeDir);
        writer.writeValue("dir", chItem.linkDir);
        writer.writeValue("pages", chItem.getPages());

        writer.writeValue("is_read", chItem.isRead);
        writer.writeValue("is_bookmark", chItem.isBookmark);
        writer.writeValue("is_favorite", chItem.isOldest);
        writer.writeValue("page_index", String.valueOf(chItem.pageIndex));
        writer.writeValue("start_dt", String.valueOf(chItem.startDt));
        writer.writeValue("end_dt", String.valueOf(chItem.endDt));
    }

    /**
     * Reads columns by position, so the cursor's projection must list id, name, summary, cover and
     * file first; the full form also expects link, main list line and manga id in columns 5 to 7.
     */
    public static void loadCharacterDb(CharacterItem item, Cursor cur, boolean isLight) {
		if (isLight) {
            item.id = cur.getLong(0);
            item.name = cur.getString(1);
            item.summary = cur.getString(2);
            item.cover = cur.getString(3);
            item.file = cur.getString(4);
		} else {
            item.id = cur.getLong(0);
            item.name = cur.getString(1);
            item.summary = cur.getString(2);
            item.cover = cur.getString(3);
            item.file = cur.getString(4);
            item.link = cur.getString(5);
            item.setMainListLine(cur.getString(6));
            item.mangaId = cur.getString(7);
		}
	}
		
	/**
	 * Fills values by column name and sets no id; a null manga id is stored as a null value.
	 */
	public static void saveCharacterDb(CharacterItem item, 
			Long _manga_id, ContentValues initialValues) {
		initialValues.put("name", item.name);
		initialValues.put("summary", item.summary);
		initialValues.put("cover", item.cover);
		initialValues.put("file", item.file);
		
		initialValues.put("link", item.link);
		initialValues.put("manga_list", item.getMainListLine());
		initialValues.put("manga_id", _manga_id);
	}

}
