/*
 * Shows one character's name, link, HTML summary and picture, loaded from the content provider by
 * the id passed in the intent. onCreate checks the id and starts a CursorLoader. onLoadFinished
 * turns the first row into a CharacterItem, and loadChar fills the views and requests the image
 * asynchronously. showCharacter is the entry point that packs the id and manga title into the
 * intent.
 */
package org.belbero.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.belbero.android.MangaProvider;
import org.belbero.android.R;
import org.belbero.android.items.helper.ItemHelper;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.items.CharacterItem;

public class CharInfoActivity extends SecondActivity
		implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String KEY_CHAR_ID = "char_id";
	public static final String KEY_MANGA_TITLE = "manga_title";

	private long charId;
	private String mangaTitle;
	private ImageView imageView;

	private BitmapHackFactory bitmapFactory = new BitmapHackFactory(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.character_info);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mangaTitle = getIntent().getStringExtra(KEY_MANGA_TITLE);
		// Long.MAX_VALUE marks a missing id; in that case the activity closes at once instead of
		// querying.
		charId = getIntent().getLongExtra(KEY_CHAR_ID, Long.MAX_VALUE);
		if (charId == Long.MAX_VALUE) {
			finish();
		} else {
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}

	private void loadChar(CharacterItem character) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The title joins the manga title and the character name with a dash, e.g. "Title - Name".
		actionBar.setTitle(mangaTitle + " - " + character.name);

		imageView = (ImageView) findViewById(R.id.char_info_image);
		TextView nameText = (TextView) findViewById(R.id.char_info_name);
		TextView linkText = (TextView) findViewById(R.id.char_info_link);
		TextView summaryText = (TextView) findViewById(R.id.char_info_description);

		nameText.setText(character.name);
		linkText.setText(character.link);
		// The summary is rendered as HTML; without one, the view is hidden instead of left empty.
		if (character.summary != null) {
			summaryText.setText(Html.fromHtml(character.summary));
		} else {
			summaryText.setVisibility(View.GONE);
		}

		bitmapFactory.loadImageAsync(character.cover, character.file,
				new ImageDownloader.OnImageLoadedListener() {
			@Override
			public void imageLoaded(String imageUrl, String file, Bitmap imageBitmap) {
				// imageView is nulled in onDestroy, so an image arriving after the activity is
				// gone is dropped.
				if (imageBitmap != null && imageView != null) {
					imageView.setImageBitmap(imageBitmap);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the bitmaps held by the factory before the view reference is cleared.
		bitmapFactory.freeAll();
		imageView = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the single-character URI with no projection, selection or sort order.
		return new CursorLoader(mActivity, MangaProvider.getCharacterUri(charId),
				null,
				null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only the first row is used; an empty cursor leaves the layout unfilled.
		if (cursor.moveToFirst()) {
			CharacterItem charItem = new CharacterItem();
			ItemHelper.loadCharacterDb(charItem, cursor, false);
			loadChar(charItem);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	public static void showCharacter(FragmentActivity activity, long charId, String mangaTitle) {
		Intent intent = new Intent(activity.getApplicationContext(), CharInfoActivity.class);
		intent.putExtra(KEY_CHAR_ID, charId);
		intent.putExtra(KEY_MANGA_TITLE, mangaTitle);
		activity.startActivity(intent);
	}
}
