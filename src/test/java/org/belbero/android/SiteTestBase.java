/*
 * Before each test, builds a test site serving a catalogue dump of three manga and a cover,
 * installs its template through SiteFixture, and points the fusion query and wiki properties at
 * the server. The helpers then walk the UI as a user would. openCatalogue taps the site's tile and
 * waits for the three titles, openInfo taps one entry and waits for its cached cover, and add
 * presses the add button and returns the manga from the result intent. waitFor, started, start,
 * findText, choose and yes serve every test. Each wait alternates sleeping with idling the main
 * looper, so background work and the UI work it posts can both finish.
 */
package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.belbero.android.activity.LoaderActivity;
import org.belbero.android.activity.MainActivity;
import org.belbero.android.activity.MangaInfoActivity;
import org.belbero.android.adapters.LoaderAdapter;
import org.belbero.android.fragments.CatalogsFragment;
import org.belbero.android.items.MangaItem;
import org.belbero.stubs.server.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.welvovan.common.helpers.WikiHelper;
import org.welvovan.mangawatchman.TestSite;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.proto.MangaProtos.ProtoManga;

/**
 * The test site with its catalogue dump and its template in the app's parser folder, and the
 * steps the catalogue tests share.
 */
public abstract class SiteTestBase extends AppTestBase {
	/**
	 * A new site per test, closed in stopSite.
	 */
	protected TestSite site;
	protected ApplicationEx app;

	@Before
	public void startSite() throws Exception {
		site = new TestSite("site");
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		// writeDelimitedTo puts a length prefix before each record, so the three can be read one
		// after another from /catalog.p.
		entry("Alpha & Omega", "/manga/alpha.html", 5, MangaGenre.Action, MangaGenre.SciFi, MangaGenre.Comedy).writeDelimitedTo(dump);
		entry("Beta", "/manga/beta.html", 9, MangaGenre.Comedy).writeDelimitedTo(dump);
		entry("Gamma", "/manga/gamma.html", 7, MangaGenre.Drama).writeDelimitedTo(dump);
		site.put("/catalog.p", dump.toByteArray());
		site.put("/covers/alpha.jpg", picture());
		// Installed after the site's content is in place.
		SiteFixture.install(site);
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		// Set before every test, so a change a test makes to these properties does not reach the
		// next one.
		System.setProperty("belbero.fusion.url", server.base() + StandInServer.FUSION + "/query");
		System.setProperty(WikiHelper.WIKI_URL_PROPERTY, server.base() + StandInServer.WIKI);
	}

	@After
	public void stopSite() {
		site.close();
	}

	ProtoManga entry(String title, String path, int rating, MangaGenre... genres) {
		// Uniq is the path without "/manga/" (7 characters) and ".html" (5): "/manga/alpha.html"
		// gives "alpha".
		ProtoManga.Builder b = ProtoManga.newBuilder().setTitle(title).setLink(site.url(path)).setUniq(path.substring(7, path.length() - 5))
				.setAuthor("").setSummary("").setCover("").setRating(rating).setParserId((int) SiteFixture.SITE_ID);
		for (MangaGenre g : genres)
			b.addGenres(g.ordinal());
		return b.build();
	}

	/** A one-pixel picture. */
	static byte[] picture() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An RGB image without alpha, written with ImageIO's JPEG writer.
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Checks first, then sleeps 50 ms and idles the looper; 200 rounds give about 10 s, and
		// the final assert fails the test if done still does not hold.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	/** Waits for the app to start an activity of the class, resolved as Android does; returns its intent. */
	static Intent started(Class<?> cls) throws Exception {
		// A one-slot array, because the lambda can only capture effectively final locals.
		Intent[] found = new Intent[1];
		android.app.Application a = RuntimeEnvironment.getApplication();
		waitFor(() -> {
			// Takes started activities one by one: an explicit intent matches by its component
			// class, an implicit one by the activity the package manager resolves. Intents that do
			// not match are consumed and dropped, and the loop stops at the first match, so later
			// intents stay queued.
			for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; )
				if (cls.getName().equals(i.getComponent() != null ? i.getComponent().getClassName() : a.getPackageManager().resolveActivity(i, 0) == null ? null
						: a.getPackageManager().resolveActivity(i, 0).activityInfo.name))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	static <T extends Activity> T start(Class<T> cls) throws Exception {
		// setup takes the activity through its start-up steps up to resume before it is returned.
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}

	static ArrayList<String> titles(ListView list) {
		// The list's adapter wraps the LoaderAdapter to add header views; counting the wrapped one
		// keeps headers out of the titles.
		LoaderAdapter a = (LoaderAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		ArrayList<String> t = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			t.add(a.getItem(i).proto.getTitle());
		return t;
	}

	/** Opens the catalogues tab and taps the site's tile; returns the loaded catalogue screen. */
	LoaderActivity openCatalogue() throws Exception {
		MainActivity main = (MainActivity) launch();
		main.switchContent(MainActivity.TAB_CATALOGS);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		GridView grid = (GridView) ((CatalogsFragment) currentTab(main)).getView().findViewById(android.R.id.list);
		// The last tile whose text begins with "Test Site" followed by a line break wins; if no
		// tile matches, the position stays -1.
		int position = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (screenOf(grid.getAdapter().getView(i, null, grid)).startsWith("Test Site\n"))
				position = i;
		grid.performItemClick(null, position, position);
		Intent open = started(LoaderActivity.class);
		// The tile must pass the site's id as parser_id.
		assertEquals(SiteFixture.SITE_ID, open.getLongExtra("parser_id", 0));
		LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class, open).setup().get();
		final ListView list = (ListView) loader.findViewById(R.id.lv_load_manga);
		// Three titles, one for each record in the dump.
		waitFor(() -> titles(list).size() == 3);
		return loader;
	}

	/** Taps the catalogue entry; returns the manga's info screen once its cover is loaded. */
	MangaInfoActivity openInfo(LoaderActivity loader, String title) throws Exception {
		ListView list = (ListView) loader.findViewById(R.id.lv_load_manga);
		// Titles exclude headers, so the header count is added to get the list position: with one
		// header, the second title is position 2.
		int position = titles(list).indexOf(title) + list.getHeaderViewsCount();
		list.performItemClick(null, position, position);
		Intent open = started(MangaInfoActivity.class);
		MangaInfoActivity info = Robolectric.buildActivity(MangaInfoActivity.class, open).setup().get();
		// The info screen counts as ready once the cover file named in cache_logo exists.
		waitFor(() -> new File(open.getStringExtra("cache_logo")).exists());
		return info;
	}

	/** Adds Alpha & Omega from the catalogue to the library. */
	MangaItem addAlpha() throws Exception {
		return add("Alpha & Omega");
	}

	/** Adds the catalogue's manga to the library. */
	MangaItem add(String title) throws Exception {
		MangaInfoActivity info = openInfo(openCatalogue(), title);
		info.findViewById(R.id.button_add).performClick();
		// The add button is expected to finish with a result whose "manga" extra is the library
		// item.
		return shadowOf(info).getResultIntent().getParcelableExtra("manga");
	}

	static View findText(View v, String text) {
		// Depth first; a TextView matches only if its whole text equals the given text.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (findText(((ViewGroup) v).getChildAt(i), text) != null)
				return findText(((ViewGroup) v).getChildAt(i), text);
		return null;
	}

	/** Picks the entry of the list dialog shown last. */
	static void choose(String entry) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView l = d.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (screenOf(l.getAdapter().getView(i, null, l)).equals(entry + "\n"))
				l.performItemClick(null, i, i);
		// Lets the click's posted work run before the caller checks its effect.
		ShadowLooper.idleMainLooper();
	}

	/** Answers yes in the dialog shown last. */
	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the positive button's handler and the work it posts run.
		ShadowLooper.idleMainLooper();
	}

	int count(String sql) {
		// Runs raw SQL and returns the first column of the first row, which a COUNT query always
		// has.
		Cursor c = app.DBAdapter.db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
