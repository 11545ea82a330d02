/*
 * Produces the format that BackUpCommandsReader parses. Each command constant is a "+name" line,
 * and writeValue emits "++name=value" lines, with booleans written as 1 or 0. addManga and
 * addChapter write the command line and then pass this writer to helper methods that write the
 * fields. Their IOExceptions are printed and swallowed, so a caller sees only failures from its
 * own write or close calls.
 */
package org.belbero.android.backup;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.ItemHelper;
import org.belbero.android.items.helper.MangaItemHelper;

public class BackUpCommandsWriter extends BufferedWriter {
	public static final String COMMAND_ADD_MANGA = "+manga\n";
	public static final String COMMAND_ADD_CHAPTER = "+chapter\n";
	public static final String COMMAND_ADD_PREF = "+pref\n";
	public static final String TAG = "BackUpCommandsWriter";
	
	public BackUpCommandsWriter(Writer out) {
		super(out);
	}
	
	public void writeValue(String name, String value) throws IOException
	{
		write("++"+name+"="+value+"\n");
	}
	public void writeValue(String name, boolean boolValue) throws IOException
	{
		// For example, name "x" with true writes the line "++x=1".
		write("++"+name+"="+((boolValue)?"1":"0")+"\n");
	}
	
	public void addManga(MangaItem mItem, boolean bExcludeReaded)
	{
		try {
			write(COMMAND_ADD_MANGA);
			MangaItemHelper.SaveInBackUp(mItem,this, bExcludeReaded);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void addChapter(ChapterItem chItem) {
		try {
			write(COMMAND_ADD_CHAPTER);
			ItemHelper.SaveChapterInBackUp(chItem,this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
