/*
 * Lists the characters of one manga and opens CharInfoActivity for the tapped entry. CharsLoader
 * reads the manga's characters from the database off the main thread and sorts them.
 * onLoadFinished copies the result into items, the same list the CharsAdapter wraps, and refreshes
 * the view. Rows get their pictures through the application's ImageFetcher, whose work is paused,
 * flushed and closed in step with the activity lifecycle.
 */
package org.belbero.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.fragments.CharactersFragment;
import org.belbero.android.items.helper.ItemHelper;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.CharacterItem;

/**
 * Main class for managing list of characters
 */
public class CharactersActivity extends SecondActivity
    implements LoaderManager.LoaderCallbacks<ArrayList<CharacterItem>> {
    /**
     * Private extra keys, so callers go through showCharacters.
     */
    private static final String MANGA_ID = "mangaId";
    private static final String MANGA_TITLE = "mangaTitle";
    private String mangaTitle;
    long mangaId;

    ImageFetcher imageFetcher;

    /**
     * Handle showing chars
     */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.characters);

    // Falls back to Long.MAX_VALUE when the extra is absent and is passed to the loader unchanged.
    mangaId = getIntent().getLongExtra(MANGA_ID, Long.MAX_VALUE);
    mangaTitle = getIntent().getStringExtra(MANGA_TITLE);
    // The title suffix appears only when a manga title was passed.
    if (mangaTitle != null)
        getSupportActionBar().setTitle(getString(R.string.manga_characters) + " - " + mangaTitle);

    list = (ListView)findViewById(R.id.list_chars);
    list.setDivider(null);

      imageFetcher = mApp.getImageFetcher(this);
			// The adapter wraps the items list itself, so onLoadFinished can refill items and just
			// notify.
			CharsAdapter adapter = new CharsAdapter(this, imageFetcher, items);
      list.setAdapter(adapter);
      // Hidden until the loader delivers at least one character.
      list.setVisibility((items.size() > 0) ? View.VISIBLE : View.GONE);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // Positions map straight onto items, since no header views are added here.
              CharacterItem item = items.get(position);

              CharInfoActivity.showCharacter(mActivity, item.id, mangaTitle);
          }
  });

      getSupportLoaderManager().initLoader(0, null, this);
  }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        imageFetcher.closeCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing tells pending fetches to stop early and writes the cache out. onResume lets them
        // run again, and onDestroy closes the cache.
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageFetcher.setExitTasksEarly(false);
    }

    private ListView list;
    final List<CharacterItem> items = new ArrayList<>();
    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView name;
        ImageView image;
    }

    // ====================================================================
    // CharsAdapter
    // ====================================================================
    static class CharsAdapter extends ArrayAdapter<CharacterItem> {
        ImageFetcher imageFetcher;
        List<CharacterItem> items;
        LayoutInflater inflater;

        public CharsAdapter(Activity mActivity, ImageFetcher imageFetcher, List<CharacterItem> items) {
            super(mActivity, 0, items);
            this.items = items;
            inflater = mActivity.getLayoutInflater();
            this.imageFetcher = imageFetcher;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CharacterItem item = getItem(position);

            ViewHolder holder;
            // Inflates only when no recycled view is given; otherwise it reuses the holder stored
            // in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.character_item, null);
                holder = new ViewHolder();
                assert convertView != null;
                holder.image = (ImageView) convertView.findViewById(R.id.char_image);
                holder.name = (TextView) convertView.findViewById(R.id.char_name);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.name.setText(item.name);

            // A row without a cover gets a plain color, which also replaces any picture left over
            // from the recycled view.
            if (GlobalStringUtils.isNotEmpty(item.cover)) {
                imageFetcher.loadImage(item.cover, holder.image);
            } else {
                holder.image.setImageResource(R.color.design_color1);
            }
            return convertView;
        }
    }


    @Override
    public Loader<ArrayList<CharacterItem>> onCreateLoader(int id, Bundle args) {
        return new CharsLoader(this, mangaId);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<CharacterItem>> loader, ArrayList<CharacterItem> data) {
        // Clearing first means a null result, which the loader returns for a manga with no
        // characters, empties the list.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        ((CharsAdapter) list.getAdapter()).notifyDataSetChanged();
        list.setVisibility((items.size() > 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<CharacterItem>> loader) {

    }

    /**
     * Keeps its last delivered list so a restart, such as after a configuration change, redelivers
     * it without querying again.
     */
    static class CharsLoader extends AsyncTaskLoader<ArrayList<CharacterItem>> {
        long mangaId;
        ApplicationEx app;
        ArrayList<CharacterItem> data;

        public CharsLoader(FragmentActivity activity, long mangaId) {
            super(activity);
            app = (ApplicationEx) activity.getApplication();
            this.mangaId = mangaId;
        }

        @Override
        protected void onStartLoading() {
            // Cached data is handed back at once; only a start without cached data forces a
            // background load.
            if (data != null) {
                deliverResult(data);
            } else
                forceLoad();
        }

        @Override
        public void deliverResult(ArrayList<CharacterItem> data) {
            super.deliverResult(data);
            // Stores the result after delivering so onStartLoading can reuse it.
            this.data = data;
        }

        @Override
        public ArrayList<CharacterItem> loadInBackground() {
            // Stays null when the cursor has no rows.
            ArrayList<CharacterItem> result = null;
            Cursor c = app.DBAdapter.getAllCharsByManga(mangaId, true);
            try {
                if (c.moveToFirst()) {
                    result = new ArrayList<>();
                    do {
                        CharacterItem item = new CharacterItem();
                        ItemHelper.loadCharacterDb(item, c, true);
                        result.add(item);
                    } while (c.moveToNext());
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                DBAdapter.closeCursor(c);
            }
            if (result != null)
                Collections.sort(result, CharactersFragment.characterComparator);
            return result;
        }
    }

    /**
     * Starts the list for one manga; the title also feeds the action bar and the character detail
     * screen.
     */
    public static void showCharacters(Activity activity, long mangaId, String title) {
        Intent intent = new Intent(activity, CharactersActivity.class);
      intent.putExtra(MANGA_ID, mangaId);
        intent.putExtra(MANGA_TITLE, title);
      activity.startActivity(intent);
    }
}
