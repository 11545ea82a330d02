/*
 * Checks three home-screen widgets through Robolectric's widget manager. The tiles widget's
 * collection is filled from MangaWidgetService's factory and shown through a BaseAdapter as a
 * launcher would. The cover widget's manga is chosen in its configuration activity, and the test
 * also confirms that the file provider refuses a file outside the storage folders. The stack
 * widget is created before a third manga is added, and its factory, built afterwards, counts all
 * three.
 */
package org.belbero.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.belbero.android.FilesProvider;
import org.belbero.android.MangaCoverWidgetProvider;
import org.belbero.android.MangaStackWidgetProvider;
import org.belbero.android.MangaWidgetProvider;
import org.belbero.android.MangaWidgetService;
import org.belbero.android.R;
import org.belbero.android.activity.CoverWidgetConfigActivity;
import org.belbero.android.items.MangaItem;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Job 6: the tiles, cover and stack widgets. */
public class WidgetsTest extends LibraryTestBase {

	/** The factory the launcher gets for the widget's collection, as its onUpdate asks for it. */
	RemoteViewsService.RemoteViewsFactory factory(int widget) {
		// The widget id travels as an extra in the bind intent, so the service can build the
		// factory for that widget.
		Intent bind = new Intent(app, MangaWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(MangaWidgetService.class, bind).create().get().onGetViewFactory(bind);
		// onCreate and then onDataSetChanged run before any view is asked for, so getCount sees
		// loaded data.
		f.onCreate();
		f.onDataSetChanged();
		return f;
	}

	/** Shows the factory's tiles in the widget's collection view as the launcher does. */
	static void host(final AdapterView<BaseAdapter> tiles, final RemoteViewsService.RemoteViewsFactory f) {
		tiles.setAdapter(new BaseAdapter() {
			public int getCount() { return f.getCount(); }
			// Only views are needed here, so getItem returns null.
			public Object getItem(int i) { return null; }
			public long getItemId(int i) { return f.getItemId(i); }
			public View getView(int i, View convert, ViewGroup parent) {
				RemoteViews rv = f.getViewAt(i);
				rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return rv.apply(parent.getContext(), parent);
			}
		});
		// An AdapterView has no children until it is measured and laid out, so a fixed 600x900
		// pass creates the tile views that are read below.
		tiles.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		tiles.layout(0, 0, 600, 900);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void tilesCoverAndStackWidgets() throws Exception {
		launch();
		MangaItem alpha = addManga("Alpha", "1");
		addManga("Beta", "1");
		// Writes a 4x6 PNG as Alpha's cover so that the cover widget has an image to draw.
		Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(alpha.getImageFile()));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

		// tiles: every library manga, a tap opens it
		int tilesId = widgets.createWidget(MangaWidgetProvider.class, R.layout.widget_layout);
		AdapterView<BaseAdapter> tiles = (AdapterView<BaseAdapter>) widgets.getViewFor(tilesId).findViewById(R.id.widget_tiles);
		host(tiles, factory(tilesId));
		assertEquals(2, tiles.getChildCount());
		// Tile order is not fixed, so Alpha's index a is taken from the first child and the other
		// child must be Beta.
		int a = screenOf(tiles.getChildAt(0)).equals("Alpha\n") ? 0 : 1;
		assertEquals("Beta\n", screenOf(tiles.getChildAt(1 - a)));
		tiles.getChildAt(a).findViewById(R.id.tile_layout).performClick();
		idle();
		assertEquals(Uri.parse("belbero2://show_manga?manga_id=" + alpha.id + "&title=Alpha"), shadowOf(app).getNextStartedActivity().getData());

		// cover: chosen in the configuration screen, drawn from the cover file
		int coverId = widgets.createWidget(MangaCoverWidgetProvider.class, R.layout.widget_cover);
		CoverWidgetConfigActivity config = Robolectric.buildActivity(CoverWidgetConfigActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, coverId)).setup().get();
		ListView list = (ListView) ((ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0);
		// The configuration list fills after setup returns, so the test polls until both manga
		// show.
		waitFor(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The result intent returns the widget id the screen was opened with.
		assertEquals(coverId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		View cover = widgets.getViewFor(coverId);
		assertEquals("Alpha\n", screenOf(cover));
		assertNotNull(((ImageView) cover.findViewById(R.id.tile_image)).getDrawable());
		// an image outside the storage folders is not handed out
		File secret = new File(app.getDataDir(), "secret.png");
		Files.write(secret.toPath(), new byte[] { 1 });
		try {
			app.getContentResolver().openFileDescriptor(FilesProvider.getContentUri(secret.getPath()), "r");
			fail();
		} catch (FileNotFoundException expected) {
		}
		cover.findViewById(R.id.tile_layout).performClick();
		assertEquals(Uri.parse("belbero2://show_manga?manga_id=" + alpha.id + "&title=Alpha"), shadowOf(app).getNextStartedActivity().getData());

		// stack: follows the library
		int stackId = widgets.createWidget(MangaStackWidgetProvider.class, R.layout.widget_stack);
		// Gamma is added after the stack widget exists; the factory built afterwards counts it,
		// giving 3.
		addManga("Gamma", "1");
		AdapterView<BaseAdapter> stack = (AdapterView<BaseAdapter>) widgets.getViewFor(stackId).findViewById(R.id.widget_tiles);
		host(stack, factory(stackId));
		assertEquals(3, stack.getCount());
	}
}
