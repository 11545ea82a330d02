package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.database.Cursor;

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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.welvovan.mangawatchman.TestSite;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.proto.MangaProtos.ProtoManga;

/**
 * The site's catalogue and adding a manga from it.
 */
public class CatalogTest extends AppTestBase {
	TestSite site;

	@Before
	public void startSite() throws Exception {
		site = new TestSite("site");
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		entry("Alpha & Omega", "/manga/alpha.html", 5, MangaGenre.Action, MangaGenre.SciFi, MangaGenre.Comedy).writeDelimitedTo(dump);
		entry("Beta", "/manga/beta.html", 9, MangaGenre.Comedy).writeDelimitedTo(dump);
		entry("Gamma", "/manga/gamma.html", 7, MangaGenre.Drama).writeDelimitedTo(dump);
		site.put("/catalog.p", dump.toByteArray());
		SiteFixture.install(site);
	}

	@After
	public void stopSite() {
		site.close();
	}

	ProtoManga entry(String title, String path, int rating, MangaGenre... genres) {
		ProtoManga.Builder b = ProtoManga.newBuilder().setTitle(title).setLink(site.url(path)).setUniq(path.substring(7, path.length() - 5))
				.setAuthor("").setSummary("").setCover("").setRating(rating).setParserId((int) SiteFixture.SITE_ID);
		for (MangaGenre g : genres)
			b.addGenres(g.ordinal());
		return b.build();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	/** Waits for the app to start an activity of the class; returns its intent. */
	static Intent started(Class<?> cls) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	static ArrayList<String> titles(ListView list) {
		LoaderAdapter a = (LoaderAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		ArrayList<String> t = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			t.add(a.getItem(i).proto.getTitle());
		return t;
	}

	/** Opens the catalogues tab and taps the site's tile; returns the catalogue screen. */
	LoaderActivity openCatalogue() throws Exception {
		CatalogsFragment.catalogsChanged = true; // as at the process start
		MainActivity main = (MainActivity) launch();
		main.switchContent(MainActivity.TAB_CATALOGS);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		GridView grid = (GridView) ((CatalogsFragment) currentTab(main)).getView().findViewById(android.R.id.list);
		int position = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (screenOf(grid.getAdapter().getView(i, null, grid)).startsWith("Test Site\n"))
				position = i;
		grid.performItemClick(null, position, position);
		Intent open = started(LoaderActivity.class);
		assertEquals(SiteFixture.SITE_ID, open.getLongExtra("parser_id", 0));
		LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class, open).setup().get();
		final ListView list = (ListView) loader.findViewById(R.id.lv_load_manga);
		waitFor(() -> titles(list).size() == 3);
		return loader;
	}

	@Test
	public void browseTheCatalogue() throws Exception {
		LoaderActivity loader = openCatalogue();
		ListView list = (ListView) loader.findViewById(R.id.lv_load_manga);
		System.out.println(screen(loader));

		loader.findViewById(R.id.tb_loader_rating).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[Beta, Gamma, Alpha & Omega]", titles(list).toString());
		loader.findViewById(R.id.tb_loader_alphabetical).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[Alpha & Omega, Beta, Gamma]", titles(list).toString());

		ViewGroup genres = (ViewGroup) loader.findViewById(R.id.loader_genres_table);
		assertEquals("Action\nComedy\nDrama\nSci-fi\n", screenOf(genres));
		((CheckBox) findText(genres, "Comedy")).setChecked(true);
		ShadowLooper.idleMainLooper();
		assertEquals("[Alpha & Omega, Beta]", titles(list).toString());
		((TextView) loader.findViewById(R.id.ed_filter)).setText("bet");
		ShadowLooper.idleMainLooper();
		assertEquals("[Beta]", titles(list).toString());

		ViewGroup recommended = (ViewGroup) loader.findViewById(R.id.recommendation_layout);
		assertTrue(recommended.getChildCount() > 0);
	}

	@Test
	public void addAMangaFromTheCatalogue() throws Exception {
		site.put("/covers/alpha.jpg", cover());
		LoaderActivity loader = openCatalogue();
		ListView list = (ListView) loader.findViewById(R.id.lv_load_manga);
		int position = titles(list).indexOf("Alpha & Omega") + list.getHeaderViewsCount();
		list.performItemClick(null, position, position);
		Intent open = started(MangaInfoActivity.class);
		MangaInfoActivity info = Robolectric.buildActivity(MangaInfoActivity.class, open).setup().get();
		String page = screen(info);
		assertTrue(page, page.contains("Alpha & Omega\nJane Roe\n") && page.contains("Two friends travel.") && page.contains("Action, Sci-fi, Comedy"));

		waitFor(() -> new File(open.getStringExtra("cache_logo")).exists());
		info.findViewById(R.id.button_add).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		MangaItem added = shadowOf(info).getResultIntent().getParcelableExtra("manga");
		Cursor c = ((ApplicationEx) info.getApplication()).DBAdapter.db.rawQuery("SELECT m.title, COUNT(c._id) FROM t_manga m JOIN t_chapter c ON c.manga_id = m._id GROUP BY m._id", null);
		assertTrue(c.moveToFirst());
		assertEquals("Alpha & Omega", c.getString(0));
		assertEquals(2, c.getInt(1));
		c.close();
		assertTrue(new File(added.getImageFile()).length() > 0);

		Activity main = launch();
		assertTrue(screen(main).contains("Alpha & Omega"));
	}

	/** A one-pixel picture for the cover. */
	static byte[] cover() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	static View findText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				return v;
			if (v instanceof ViewGroup && findText((ViewGroup) v, text) != null)
				return findText((ViewGroup) v, text);
		}
		return null;
	}
}
