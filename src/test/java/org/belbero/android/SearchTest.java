/*
 * Adds two catalogue manga to the library, then checks the search tab's filter over them. It
 * follows the footer entry to the advanced form, where the server search across the site's
 * catalogues finds results by author and genre. It then opens one result and resolves a
 * voice-search intent to the same result screen. Besides the library manga, the search list holds
 * two more rows; the last of them opens the advanced form.
 */
package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.belbero.android.activity.AdvancedSearchActivity;
import org.belbero.android.activity.GlobalSearchActivity;
import org.belbero.android.activity.MainActivity;
import org.belbero.android.activity.MangaInfoActivity;
import org.belbero.android.fragments.SearchFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The search tab over the library and the server's search over the site catalogues.
 */
public class SearchTest extends SiteTestBase {

	@Test
	public void searchTheLibraryAndTheSites() throws Exception {
		// Gamma's and Delta's pages are copies of Alpha's page with the escaped title swapped.
		for (String m : new String[] { "Gamma", "Delta" })
			site.put("/manga/" + m.toLowerCase() + ".html", site.text("/manga/alpha.html").replace("Alpha &amp; Omega", m));
		add("Alpha & Omega");
		add("Gamma");
		// Only Alpha and Delta have Jane Roe as author, so a search for "Jane" should find just
		// these two of the three.
		server.addSiteManga(SiteFixture.SITE_ID, "Alpha & Omega", "Jane Roe", site.url("/manga/alpha.html"), "0,21,3", "Two friends travel.");
		server.addSiteManga(SiteFixture.SITE_ID, "Delta", "Jane Roe", site.url("/manga/delta.html"), "3", "");
		server.addSiteManga(SiteFixture.SITE_ID, "Beta", "Jim Doe", site.url("/manga/beta.html"), "3", "");

		MainActivity main = (MainActivity) launch();
		main.switchContent(MainActivity.TAB_SEARCH);
		// Runs one second of main looper time so the tab can load the library.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = (ListView) ((SearchFragment) currentTab(main)).getView().findViewById(R.id.search_list);
		// The two library manga, without the two extra rows.
		assertEquals(2, list.getAdapter().getCount() - 2);
		((TextView) list.findViewById(R.id.search_edit)).setText("gam");
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount() - 2);
		assertTrue(screenOf(list.getAdapter().getView(1, null, list)).contains("Gamma"));

		((TextView) list.findViewById(R.id.search_edit)).setText("");
		ShadowLooper.idleMainLooper();
		int footer = list.getAdapter().getCount() - 1;
		list.performItemClick(null, footer, footer);
		AdvancedSearchActivity form = start(AdvancedSearchActivity.class);
		((TextView) form.findViewById(R.id.search_ed_title)).setText("Jane");
		((CheckBox) form.findViewById(R.id.check_all)).setChecked(true);
		((CheckBox) form.findViewById(R.id.check_all)).setChecked(false);
		((CheckBox) findText(form.getWindow().getDecorView(), "Action")).setChecked(true);
		form.findViewById(R.id.search_bt_search).performClick();
		ListView actions = (ListView) start(GlobalSearchActivity.class).findViewById(R.id.lv_load_manga);
		// Results arrive in the background; of the two Jane Roe manga, only Alpha matches the
		// Action genre.
		waitFor(() -> titles(actions).size() == 1);
		assertEquals("[Alpha & Omega]", titles(actions).toString());

		// the form as it opens, every genre checked, searches in them all
		list.performItemClick(null, footer, footer);
		form = start(AdvancedSearchActivity.class);
		((TextView) form.findViewById(R.id.search_ed_title)).setText("Jane");
		form.findViewById(R.id.search_bt_search).performClick();
		GlobalSearchActivity found = start(GlobalSearchActivity.class);
		ListView results = (ListView) found.findViewById(R.id.lv_load_manga);
		waitFor(() -> titles(results).size() == 2);
		assertEquals("[Alpha & Omega, Delta]", titles(results).toString());

		// Position 1 is Delta, as the info screen's title and author confirm.
		results.performItemClick(null, 1, 1);
		MangaInfoActivity info = start(MangaInfoActivity.class);
		waitFor(() -> screen(info).contains("Delta\nJane Roe\n"));

		// A voice search sent to the app's own package with the query in the "query" extra.
		Intent voice = new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "beta").setPackage(app.getPackageName());
		// The manifest must route this action to GlobalSearchActivity.
		assertEquals(GlobalSearchActivity.class.getName(), app.getPackageManager().resolveActivity(voice, 0).activityInfo.name);
		GlobalSearchActivity spoken = Robolectric.buildActivity(GlobalSearchActivity.class, voice).setup().get();
		ListView heard = (ListView) spoken.findViewById(R.id.lv_load_manga);
		waitFor(() -> titles(heard).size() == 1);
		// The lower-case query "beta" finds Beta.
		assertEquals("[Beta]", titles(heard).toString());
	}
}
