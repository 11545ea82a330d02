/*
 * Dialog that lists every manga whose parser is found and can sync, sorted by title ignoring case.
 * It reports the chosen manga or a cancellation to the listener. The listener is set only by
 * showDialog, and every callback checks it for null. The image fetcher is obtained in onCreateView
 * and paused, flushed and closed with the dialog's lifecycle.
 */
package org.belbero.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.adapters.MangaListAdapter;
import org.belbero.android.items.MangaItem;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaChoicerDialog extends DialogFragment {

    private OnMangaDialogListener listener;


    public interface OnMangaDialogListener {
        void onSelect(MangaItem manga);
        void onCancel();
    }

    private static final String TAG = "MangaChoiser";
    ApplicationEx app;
    FragmentActivity activity;
    /**
     * Points to the instance itself, so the inner click listeners can dismiss the dialog.
     */
    MangaChoicerDialog dialog;
    ImageFetcher imageFetcher;

    public MangaChoicerDialog() {
        dialog = this;
    }

    public static void showDialog(FragmentActivity activity, OnMangaDialogListener listener) {
        MangaChoicerDialog frag = new MangaChoicerDialog();
        frag.listener = listener;
        frag.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        app = (ApplicationEx)activity.getApplication();
        imageFetcher = app.getImageFetcher(activity);

        View view = inflater.inflate(R.layout.manga_choiser, null);
        ListView list = (ListView)view.findViewById(R.id.list_mangas);

        getDialog().setTitle("Select manga");

        // dismiss does not trigger onCancel(DialogInterface), so the listener hears about this
        // cancellation only once.
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null) listener.onCancel();
                dialog.dismiss();
            }
        });

        final ArrayList<MangaItem> mangas = new ArrayList<>();
        for (MangaItem manga : app.globalData.mangas) {
            ParserClass parser = app.Parsers.getParserByLocalId(manga.parserId);
            if (parser!=null && parser.canSync)
                mangas.add(manga);
        }

        // The sorted list backs both the adapter and the click lookup, so a clicked position maps
        // to the right manga.
        Collections.sort(mangas, new Comparator<MangaItem>() {
            @Override
            public int compare(MangaItem mangaItem, MangaItem mangaItem2) {
                return mangaItem.Title.compareToIgnoreCase(mangaItem2.Title);
            }
        });

        MangaListAdapter adapter = new MangaListAdapter(activity, mangas, imageFetcher);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                if (listener!=null) listener.onSelect(mangas.get(pos));
                dialog.dismiss();
            }
        });
        return view;
    }

    /**
     * Reached for back-button or outside-touch cancellation, which bypass the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener!=null) listener.onCancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Image loads are told to stop early and the cache is flushed while paused; onResume turns
        // early exit off again.
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageFetcher.closeCache();
    }
}
