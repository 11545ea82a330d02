/*
 * Builds a search form with title and author fields, a grid of genre checkboxes and a set of
 * language checkboxes, then passes the chosen criteria to GlobalSearchActivity. Starting values
 * come from intent extras. When the genre or language extra is missing, initCtrls fills in
 * defaults (every genre except Magic, and languages from preferences) before it creates the
 * checkboxes. genresList and langsList hold the shared state: each checkbox's tag carries its
 * genre or language code, and the two checked-change listeners add or remove that tag as the box
 * toggles. The search button reads the edits and both lists at click time.
 */
package org.belbero.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.HashMap;

import org.belbero.android.R;
import org.belbero.android.fragments.SettingsFragment;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;

@SuppressLint("UseSparseArrays")
public class AdvancedSearchActivity extends BaseActivity {
	/**
	 * Intent extra keys that onCreate reads; callers put the initial title, author, genre string
	 * and language list under these.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_GENRES = "genres";
	public static final String KEY_LANGS = "langs";

	/**
	 * Maps a language's string resource id to the short code kept in langsList and on each
	 * language checkbox tag. HashMap iteration decides the checkbox order, not the order of the
	 * puts in initCtrls.
	 */
	private HashMap<Integer, String> langsHash = new HashMap<Integer, String>();

	/**
	 * Chooses which column-count resource sets the genres per row; it is true for any orientation
	 * other than landscape.
	 */
	private boolean isVertical = true;

	private View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Genres are flattened into one string by getGenreStringFromList, while languages are
			// passed as the list itself.
			openGlobalSearch(mApp, mActivity,
					AppUtils.getEditText(editTitle),
					AppUtils.getEditText(editAuthor),
					MangaItem.getGenreStringFromList(genresList),
					langsList
			);
		}
	};

	private EditText editTitle;
	private EditText editAuthor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_search);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.global_search);

		// Both lists must be set before initCtrls, which supplies defaults only while they are
		// still null. A missing or empty genres extra leaves genresList null.
		langsList = getIntent().getStringArrayListExtra(KEY_LANGS);
		String genres = getIntent().getStringExtra(KEY_GENRES);
		if (!GlobalStringUtils.isEmpty(genres)) {
			genresList = new ArrayList<MangaGenre>();
			MangaItem.setGenresListFromStr(genresList, genres);
		}

		isVertical = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);

		initCtrls();

		// Title and author are set after initCtrls because the EditText fields are looked up
		// there.
		String title = getIntent().getStringExtra(KEY_TITLE);
		String author = getIntent().getStringExtra(KEY_AUTHOR);
		if (title != null)
			editTitle.setText(title);
		if (author != null)
			editAuthor.setText(author);
	}

	private ArrayList<CheckBox> genresChecks = new ArrayList<CheckBox>();
	private CompoundButton.OnCheckedChangeListener genreCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The tag set in createGenresChBoxs is the genre itself, so toggling adds or removes
			// exactly that enum value. setChecked notifies only on a real state change, so a genre
			// is not added twice.
			MangaGenre genre = (MangaGenre)buttonView.getTag();
			if (isChecked)
				genresList.add(genre);
			else
				genresList.remove(genre);
		}
	};
	private CompoundButton.OnCheckedChangeListener langCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
								 boolean isChecked) {
			// The tag is the language code from langsHash, e.g. "RU" for the Russian box.
			String lang = (String)buttonView.getTag();
			if (isChecked)
				langsList.add(lang);
			else
				langsList.remove(lang);
		}
	};
	private ArrayList<MangaGenre> genresList;
	private ArrayList<String> langsList;

	private void initCtrls() {
		editTitle = (EditText) findViewById(R.id.search_ed_title);
		editAuthor = (EditText) findViewById(R.id.search_ed_author);

		Button bt_search = (Button) findViewById(R.id.search_bt_search);
		bt_search.setOnClickListener(searchListener);

		// With no genres extra, every genre except Magic starts checked, which matches the Magic
		// skip in createGenresChBoxs.
		if (genresList == null) {
			genresList = new ArrayList<MangaGenre>();
			for (MangaGenre genre : MangaGenre.values()) {
				if (genre != MangaGenre.Magic)
					genresList.add(genre);
			}
		}

		createGenresChBoxs(genresList);

		langsHash.put(R.string.lang_english, "EN");
		langsHash.put(R.string.lang_russian, "RU");
		langsHash.put(R.string.lang_spanish, "SPA");
		langsHash.put(R.string.lang_french, "FR");
		langsHash.put(R.string.lang_german, "GER");
		langsHash.put(R.string.lang_italian, "IT");
		langsHash.put(R.string.lang_turkish, "TUR");
		langsHash.put(R.string.lang_arabic, "ARA");
		langsHash.put(R.string.lang_hungarian, "HUN");
		langsHash.put(R.string.lang_indonesia, "IND");
		langsHash.put(R.string.lang_vietnam, "VIE");

		// Defaults follow the stored language preference only when the intent carried no list.
		if (langsList == null) {
			langsList = new ArrayList<String>();
			fillLangsListFromSettings(langsList);
		}

		CheckBox checkAll = (CheckBox) findViewById(R.id.check_all);
		// Toggling the select-all box sets each genre box, and each box's own listener then
		// updates genresList. Boxes already in the target state fire nothing.
		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				for (CheckBox ch : genresChecks)
					ch.setChecked(checked);
			}
		});

		// This must run after langsList is set, because each box's checked state comes from it.
		createLangsChBoxs();
	}

	/**
	 * Adds each language from SettingsFragment.USING_LANGUAGES that the stored preference string
	 * contains as a substring; when the preference is empty, every language is added. It appends
	 * without clearing, so callers pass an empty list.
	 */
	public static void fillLangsListFromSettings(ArrayList<String> langsList) {
		for (String lang : SettingsFragment.USING_LANGUAGES) {
			if (GlobalStringUtils.isEmpty(PrefsStoreHelper.PrefUsingLanguages)
					|| (PrefsStoreHelper.PrefUsingLanguages.contains(lang))) {
				langsList.add(lang);
			}
		}
	}

	/**
	 * Creates one checkbox per genre, skipping Magic, checks those present in genres, and lays
	 * them out in TableRows of rowCount boxes each.
	 */
	private void createGenresChBoxs(ArrayList<MangaGenre> genres) {
		TableLayout tableLayout = (TableLayout)findViewById(R.id.search_table_genres);

		TableRow row = null;
		int n = 0;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 5, 0);

		TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(5, 0, 10, 0);

		Resources res = getResources();
		// Holds the number of checkboxes per row, taken from the vertical or horizontal integer
		// resource.
		int rowCount = (isVertical) ? res.getInteger(R.integer.genres_col_count_ver) : res.getInteger(R.integer.genres_col_count_hor);
		for (MangaGenre genre : MangaGenre.values()) {
			if (genre == MangaGenre.Magic)
				continue;

			CheckBox ch = new CheckBox(this);
			genresChecks.add(ch);
			ch.setText(MangaItemHelper.MangaGenreToString(genre, this));
			ch.setTag(genre);
			ch.setTextColor(Color.BLACK);
			ch.setChecked(genres.contains(genre));
			ch.setOnCheckedChangeListener(genreCheckedChangeListener);

			// A new row starts before the first box and whenever the current row holds rowCount
			// boxes. With rowCount 3 and seven genres, the rows get 3, 3 and 1 boxes.
			if (n == rowCount || (row == null)) {
				row = new TableRow(this);
				row.setGravity(Gravity.CENTER);
				tableLayout.addView(row);
				n = 0;
			}
			row.addView(ch, lp);

			n++;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case android.R.id.home: {
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP returns to an existing MainActivity in the task and closes the
				// activities above it, this one included.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				break;
			}
			default: {
				// Unhandled items return false so the framework's default handling runs.
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Adds one checkbox per langsHash entry to the languages layout. Each is labelled with the
	 * resource string, tagged with the code, and checked when langsList holds that code.
	 */
	private void createLangsChBoxs() {
		LinearLayout ll_langs = (LinearLayout)findViewById(R.id.search_layout_langs);
		for (int lang : langsHash.keySet()) {
			String langTag = langsHash.get(lang);
			CheckBox ch = new CheckBox(this);
			ch.setText(getString(lang));
			ch.setTag(langTag);
			ch.setChecked(langsList.contains(langTag));
			ch.setTextColor(Color.BLACK);
			ch.setOnCheckedChangeListener(langCheckedChangeListener);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 5, 0);
			ll_langs.addView(ch, layoutParams);
		}
	}

	/**
	 * Static so other screens can start a global search without this form. The receiver reads the
	 * extras under the global_ keys, and genres travel as the single string the caller built.
	 */
	public static void openGlobalSearch(Application app, Activity activity,
										String title,
										String author,
										String genres,
	ArrayList<String> langsList) {
		Intent i = new Intent(app, GlobalSearchActivity.class);
		i.putExtra("global_title", title);
		i.putExtra("global_author", author);
		i.putExtra("global_langs", langsList);
		i.putExtra("global_genres", genres);

		activity.startActivity(i);
	}
}
