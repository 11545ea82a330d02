/*
 * Each test opens a TestSite and points the belbero.parsers.url property at the test server's
 * parser path, so template updates come from there. install writes templates into ParserDir and
 * reloads the parsers, which gives the template tests their starting state. The tests check which
 * server versions replace an installed template, and how the admin screen reports a passing and a
 * failing template. The last test serves an app package, follows the install offer to the
 * package-installer intent, and checks that the running version is not offered.
 */
package org.belbero.android.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;

import org.belbero.android.R;
import org.belbero.android.activity.AdminActivity;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.parser.ParserItems;
import org.belbero.android.service.UpdateService;
import org.belbero.stubs.server.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.common.AppUtils;
import org.welvovan.mangawatchman.TestSite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Templates brought up to date from the server, the admin screen's template tests, and the app's own updates. */
public class UpdatesTest extends FilesTestBase {
	/**
	 * Opened before each test and closed after it; its template.json is the text that each test
	 * edits.
	 */
	TestSite site;

	@Before
	public void startSite() throws Exception {
		site = new TestSite("site");
		// Set before any parsers load, so every update check asks the test server.
		System.setProperty("belbero.parsers.url", server.base() + StandInServer.PARSERS + "/");
	}

	@After
	public void stopSite() {
		site.close();
	}

	/** Puts templates into the app's parser folder, as downloaded ones lie there, and loads the parsers as the app's start does. */
	void install(String... nameAndTemplate) throws Exception {
		// Arguments come in pairs of file name and template text; an odd count throws on the last
		// name.
		for (int i = 0; i < nameAndTemplate.length; i += 2)
			Files.write(new File(StorageHelper.ParserDir, nameAndTemplate[i]).toPath(), nameAndTemplate[i + 1].getBytes(StandardCharsets.UTF_8));
		// A fresh ParserItems reads ParserDir on init, so the files just written are the ones
		// picked up.
		app().Parsers = new ParserItems(app());
		app().Parsers.init();
	}

	@Test
	public void aNewerTemplateOnTheServerReplacesTheInstalledOne() throws Exception {
		// The template comes as version -1. The installed copy becomes version 1 and the server's
		// copy version 2 with a new public link, so the link on the catalogue tile shows which
		// copy is loaded.
		String v1 = site.text("/template.json").replace("\"version\": -1", "\"version\": 1");
		String v2 = v1.replace("\"version\": 1", "\"version\": 2, \"public_link\": \"http://site.example/v2\"");
		install("testsite.json", v1);
		server.addSite("testsite.json", v2);
		final FragmentActivity main = catalogs();
		// "Update all" starts UpdateService, but Robolectric does not run started services, so the
		// test builds the service from the recorded intent and runs one command.
		shadowOf(main).clickMenuItem(R.id.mi_update_all);
		ShadowLooper.idleMainLooper();
		Robolectric.buildService(UpdateService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		// The tile shows the v2 link only once the new template has been loaded.
		waitFor(() -> rows((GridView) main.findViewById(android.R.id.list)).contains("Test Site\nhttp://site.example/v2\n"));
		assertEquals(v2, new String(Files.readAllBytes(new File(StorageHelper.ParserDir, "testsite.json").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void templatesOfTheListedVersionOrOfNoneStay() throws Exception {
		// none keeps version -1, and v1 is a second template with a changed value and version 1.
		String none = site.text("/template.json"), v1 = none.replace("4660", "4661").replace("\"version\": -1", "\"version\": 1");
		install("testsite.json", none, "other.json", v1);
		// The server offers version 5 for the template that has no version, and the same version 1
		// for the other one with only its title changed.
		server.addSite("testsite.json", none.replace("\"version\": -1", "\"version\": 5"));
		server.addSite("other.json", v1.replace("Test Site", "Other Site"));
		// Both files must stay byte for byte: a template without a version is not replaced, even
		// by a higher one, and an equal version does not count as newer.
		app().Parsers.updateIfNeed();
		assertEquals(none, new String(Files.readAllBytes(new File(StorageHelper.ParserDir, "testsite.json").toPath()), StandardCharsets.UTF_8));
		assertEquals(v1, new String(Files.readAllBytes(new File(StorageHelper.ParserDir, "other.json").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theAdminScreenTestsEveryTemplate() throws Exception {
		String good = site.text("/template.json");
		// The broken template is the good one renamed, with a changed value and its manga path
		// pointed at /manga/none, so its site test fails.
		install("testsite.json", good, "broken.json", good.replace("4660", "4661").replace("\"Test Site\"", "\"Broken Site\"").replace("/manga/alpha", "/manga/none"));
		Activity admin = Robolectric.buildActivity(AdminActivity.class, new Intent(app(), AdminActivity.class)).setup().get();
		// The admin screen's list is the first child of the content view, and its first row is the
		// "site tests" header.
		ListView sites = (ListView) ((ViewGroup) admin.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("site tests\nTest Site\nBroken Site\n", rows(sites));
		click(sites, "Test Site");
		waitFor(() -> "Test Site test pass successfully!".equals(ShadowToast.getTextOfLatestToast()));
		click(sites, "Broken Site");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Broken Site test fail!"));
		// Row 1 is Test Site, whose test passed, so its row has the ok status colour.
		assertEquals(AdminActivity.SiteTestStatus.ok.getColor(), ((ColorDrawable) sites.getAdapter().getView(1, null, sites).getBackground()).getColor());
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalledTheSameIsNotOffered() throws Exception {
		// The bytes themselves do not matter; the test only checks that they arrive unchanged.
		byte[] apk = { 'P', 'K', 3, 4, 1, 2, 3 };
		server.setUpdate("1.2.0", apk);
		final Activity main = launch();
		// Launching checks for an update, and the offer appears as an alert dialog once that check
		// finishes.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 1.2.0 is available. Install it?", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] install = new Intent[1];
		// Each loop step takes the next started activity, so any other activities are skipped
		// until an ACTION_VIEW intent appears.
		waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		// The downloaded package is saved in CacheDir and named after its version.
		assertEquals(StorageHelper.CacheDir + "1.2.0.apk", install[0].getData().getPath());

		// With the server offering the running app's own version, getNewVersion must return null,
		// so no update is offered.
		server.setUpdate(AppUtils.getVersionApp(main), apk);
		assertNull(app().autoUpdater.getNewVersion());
	}
}
