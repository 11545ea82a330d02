/*
 * Chapter loader whose progress code 2 carries a page list: the pages are stored on the chapter
 * being read and passed to the listener's appendPages together with the change rule. All other
 * progress codes keep the base ChapterLoaderTask handling.
 */
package org.belbero.android.fragments;

import org.belbero.android.helpers.ChapterLoaderTask;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class AppendChapterLoader extends ChapterLoaderTask {

    public static abstract class OnAppendChapterListener extends ChapterLoaderTask.SimpleChapterLoadingListener {
        /**
         * Receives the chapter once its pages are set, along with the rule it was opened with.
         */
        public abstract void appendPages(ChapterItem chapter, BaseReaderFragment.ChangeChapterRule rule);
    }

    final OnAppendChapterListener listener;

    public AppendChapterLoader(ParserClass parser, MangaItem manga, ChapterItem chapter, BaseReaderFragment.ChangeChapterRule rule, OnAppendChapterListener listener) {
        super(parser, manga, chapter, rule, listener);
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Updates that arrive after cancel are dropped, so the listener is never called for an
        // abandoned load.
        if (isCancelled()) return;

        // values[0] must be an Integer code; for code 2, values[1] must be the page string.
        switch ((Integer)values[0]) {
            case 2:
                readChapter.setPages((String)values[1]);
                listener.appendPages(readChapter, rule);
                break;

            default:
                super.onProgressUpdate(values);
        }
    }
}
