/*
 * Prepares an app that knows one site. Before each test it writes a template parser file for id
 * SITE under HOST and reloads the app's parsers. The static helpers act as a user would: they poll
 * with waitFor, fill the account form and tap preference rows. The instance helpers seed server
 * users and manga, insert library rows, and run the next service the app asked to start.
 */
package org.belbero.android.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.belbero.android.AppTestBase;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.MangaItem;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

/** An app with a site catalogue (a template parser, id SITE) whose manga the cloud account can hold. */
public abstract class CloudTestBase extends AppTestBase {
	/**
	 * SITE is both the parser file's id and the catalogue id of the manga seeded on the server, so
	 * server manga map to this parser.
	 */
	static final long SITE = 4660;
	static final String HOST = "http://localhost:1/manga/", BOB = "bob@mail.org";
	protected ApplicationEx app;

	@Before
	public void addSite() throws Exception {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		new File(StorageHelper.ParserDir).mkdirs();
		try (FileWriter w = new FileWriter(StorageHelper.ParserDir + "cloudsite.json")) {
			w.write("{\"title\": \"Cloud Site\", \"id\": " + SITE + ", \"host\": \"" + HOST + "\", \"version\": -1}");
		}
		// The parser map and its sorted list are both cleared before init, so parsers from an
		// earlier test do not stay next to the new file.
		app.Parsers.clear();
		app.Parsers.sortedItems.clear();
		app.Parsers.init();
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about ten seconds, and idles the main looper each
	 * round so posted callbacks run. After the loop it idles once more and asserts the condition,
	 * so a condition that never holds fails the test instead of hanging.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.call());
	}

	/**
	 * Clicking the radio button picks the form's mode first. The password is written into the
	 * confirmation field too, so the same call serves sign-up, sign-in and recovery before the
	 * submit button is pressed.
	 */
	static void fill(Activity a, int radio, String login, String pass) {
		a.findViewById(radio).performClick();
		((EditText) a.findViewById(R.id.account_email)).setText(login);
		((EditText) a.findViewById(R.id.account_pass)).setText(pass);
		((EditText) a.findViewById(R.id.account_pass_confirm)).setText(pass);
		a.findViewById(R.id.account_signin).performClick();
	}

	/** Taps a preference's row as a user would. */
	static void tap(PreferenceFragment page, String key) {
		// Finds the position whose adapter item is the same preference object as the key's and
		// clicks that list row, so the preference's own click handling runs. A key that is not on
		// the screen clicks nothing.
		PreferenceScreen screen = page.getPreferenceScreen();
		ListView list = (ListView) page.getView().findViewById(android.R.id.list);
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == screen.findPreference(key))
				list.performItemClick(null, i, i);
	}

	void signIn(String login, boolean mangas, boolean readed) throws Exception {
		// Creates the user on the server with the fixed password secret7 and signs the client in
		// directly, without any screen. The two sync switches are written with commit, so they are
		// stored before the caller goes on.
		server.addUser(login, "secret7");
		app.mw7sync.client.signIn(login, "secret7");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("prefAllowMangasSync", mangas).putBoolean("prefAllowReadedSync", readed).commit();
	}

	/** Starts the next service the app asked for, as Android does, and waits until it stops itself. */
	void runNextService(Class<? extends Service> cls) throws Exception {
		// Queued start requests for other services are dropped until the first intent for cls.
		Intent intent;
		do
			intent = shadowOf(app).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(cls.getName()));
		// The intent is delivered through startCommand with flags 0 and start id 1. The helper
		// waits until the service stops itself, then destroys it and idles the looper so its
		// posted results reach the app.
		final ServiceController<? extends Service> s = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		waitFor(() -> shadowOf(s.get()).isStoppedBySelf());
		s.destroy();
		ShadowLooper.idleMainLooper();
	}

	/** Alpha, a manga of the site with chapters 1..n, in BOB's account; returns its mhash. */
	String alphaInAccount(int n) {
		String alpha = server.addSiteManga(SITE, "Alpha", "Ann Lee", HOST + "alpha", "1", "A story.");
		// The last argument grows as 1000 * i, giving 1000 and 2000 for n = 2.
		for (int i = 1; i <= n; i++)
			server.addSiteChapter(alpha, "Chapter " + i, HOST + "alpha/" + i, 1000 * i);
		server.addUserManga(BOB, SITE, "Alpha", HOST + "alpha");
		return alpha;
	}

	/**
	 * Inserts a manga straight into the database. Its link and uniq both come from the lower-cased
	 * title: "Beta" gives HOST + "beta" and uniq "beta".
	 */
	MangaItem addToLibrary(String title) {
		MangaItem m = new MangaItem();
		m.parserId = SITE;
		m.setTitle(title);
		m.setAuthor("Ann Lee");
		m.setMangaLink(HOST + title.toLowerCase());
		m.setUniq(title.toLowerCase());
		app.DBAdapter.insertManga(m);
		return m;
	}
}
