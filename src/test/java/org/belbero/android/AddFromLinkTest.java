/*
 * Tests the "add from link" dialog. addFromLink opens the catalogues tab, clicks its last tile,
 * picks the add-from-link entry of the AddExtension dialog, types the link and presses add; the
 * test then tries a manga link, the name of a hidden site written to the parser folder, an unknown
 * host and an empty link.
 */
package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.belbero.android.activity.LoaderActivity;
import org.belbero.android.activity.MainActivity;
import org.belbero.android.activity.MangaInfoActivity;
import org.belbero.android.fragments.AddFromLinkFragment;
import org.belbero.android.fragments.CatalogsFragment;
import org.belbero.android.helpers.StorageHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The catalogues tab's "add" tile: a manga link, a hidden site's name, and links the app can't use.
 */
public class AddFromLinkTest extends SiteTestBase {

	/** Types the link into the dialog the catalogues tab's last tile leads to; returns the dialog. */
	View addFromLink(MainActivity main, String link) throws Exception {
		main.switchContent(MainActivity.TAB_CATALOGS);
		// A second of idling lets the tab build its grid before the tiles are counted.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		GridView grid = (GridView) ((CatalogsFragment) currentTab(main)).getView().findViewById(android.R.id.list);
		// The add tile is the last one, at count - 1; with five tiles that is position 4.
		int plus = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, plus, plus);
		ShadowLooper.idleMainLooper();
		View extensions = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AddExtension")).getView();
		findText(extensions, main.getString(R.string.add_from_link)).performClick();
		ShadowLooper.idleMainLooper();
		View form = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(AddFromLinkFragment.class.getName())).getView();
		((TextView) form.findViewById(R.id.edit_link)).setText(link);
		form.findViewById(R.id.button_add).performClick();
		return form;
	}

	@Test
	public void addFromALink() throws Exception {
		// The hidden site is a copy of the fixture's template with its own id, title and the
		// hidden flag, written before install and launch so it is on disk when the app starts.
		JSONObject hidden = new JSONObject(site.text("/template.json")).put("id", 4661).put("title", "Hidden Site").put("hidden", true);
		Files.write(new File(StorageHelper.ParserDir, "hidden.json").toPath(), hidden.toString().getBytes(StandardCharsets.UTF_8));
		SiteFixture.install(site);
		MainActivity main = (MainActivity) launch();
		// A hidden site is not listed on the main screen.
		assertTrue(!screen(main).contains("Hidden Site"));

		View form = addFromLink(main, site.url("/manga/alpha.html"));
		form.findViewById(R.id.show_all).performClick();
		WebView sites = (WebView) form.findViewById(R.id.supported_sites);
		assertEquals(View.VISIBLE, sites.getVisibility());
		assertTrue(shadowOf(sites).getLastLoadData().data.contains("A manga's page on a site of the catalogues"));
		MangaInfoActivity info = start(MangaInfoActivity.class);
		assertTrue(screen(info).contains("Alpha & Omega\nJane Roe\n"));

		addFromLink(main, "Hidden Site");
		// Typing the hidden site's exact title opens its catalogue by the id 4661 given above and
		// stores that id as the unlocked list.
		assertEquals(4661, started(LoaderActivity.class).getLongExtra("parser_id", 0));
		assertEquals(main.getString(R.string.toast_site_unlocked), ShadowToast.getTextOfLatestToast());
		assertEquals("4661", app.prefStore.getPrefString("prefUnlockedSites", null));

		addFromLink(main, "http://unknown.example/manga/x");
		// The failure toast may come after the click returns, so the test polls for it.
		waitFor(() -> "Can't add manga!".equals(ShadowToast.getTextOfLatestToast()));

		// An empty link equals the empty host of the first storage catalogue, which it opens.
		ShadowToast.reset();
		addFromLink(main, "");
		assertEquals(app.sdcardParser.parserId, started(LoaderActivity.class).getLongExtra("parser_id", 0));
		assertEquals(main.getString(R.string.toast_site_unlocked), ShadowToast.getTextOfLatestToast());
	}
}
