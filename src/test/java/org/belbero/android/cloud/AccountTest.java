/*
 * Drives the cloud account through the app's screens: the wizard's account page, the sign-in
 * checkbox in settings, the account screen for sign-in and recovery, and a server URL that fails.
 * Each step of the first test builds on the one before it. Sign-out needs the user made by
 * sign-up, and the later sign-in uses that user's password. Results arrive some time after the
 * click, so they are awaited with waitFor. The main activity is paused and resumed before its
 * drawer's nick name is read.
 */
package org.belbero.android.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.belbero.android.R;
import org.belbero.android.SocialTestBase;
import org.belbero.android.activity.AccountActivity;
import org.belbero.android.activity.HelloActivity;
import org.belbero.android.fragments.SettingsFragment;
import org.belbero.android.service.SyncService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/** Sign-up, sign-in, sign-out and recovery of the cloud account from the app's screens. */
public class AccountTest extends CloudTestBase {

	/** Opens a tab from the drawer by its title. */
	static Object openTab(Activity main, int title) {
		SocialTestBase.openTab(main, title);
		return currentTab(main);
	}

	/**
	 * Pauses and then resumes the activity so that whatever it refreshes on resume, such as the
	 * nick name checked by the tests, is redone. Idling the main looper then runs any posted work
	 * before the caller reads views.
	 */
	static void resume(Activity a) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void signUpOutInAndRecovery() throws Exception {
		final Activity main = launch();
		TextView nick = (TextView) main.findViewById(R.id.nick_name);
		assertEquals(main.getString(R.string.click_to_login), nick.getText().toString());

		// sign up on the wizard's account page
		Intent hello = shadowOf(main).getNextStartedActivity();
		final HelloActivity wizard = Robolectric.buildActivity(HelloActivity.class, hello).setup().get();
		// The next button moves from the first page to the account page, where fill finds its
		// radio buttons and fields.
		wizard.findViewById(R.id.next_button).performClick();
		fill(wizard, R.id.radio_signup, "ann@mail.org", "secret7");
		waitFor(() -> wizard.findViewById(R.id.text_account_name).isShown());
		assertEquals("ann@mail.org", ((TextView) wizard.findViewById(R.id.text_account_name)).getText().toString());
		assertNotNull(server.user("ann@mail.org"));
		resume(main);
		assertEquals("ann@mail.org", nick.getText().toString());

		// sign out in the settings
		final SettingsFragment settings = (SettingsFragment) openTab(main, R.string.settings);
		final CheckBoxPreference signed = (CheckBoxPreference) settings.getPreferenceScreen().findPreference("prefSyncSignIn");
		assertTrue(signed.isChecked());
		// Tapping the checked preference signs out. The wait holds until auth is gone and the
		// checkbox is enabled, and only then is the drawer text checked.
		tap(settings, "prefSyncSignIn");
		waitFor(() -> !app.mw7sync.isAuth() && signed.isEnabled());
		assertEquals(main.getString(R.string.click_to_login), nick.getText().toString());

		// sign in from the settings: a wrong password is refused, the right one lets in
		tap(settings, "prefSyncSignIn");
		// The second tap, made while signed out, queues the account screen, and its intent is
		// taken from the main activity here.
		Intent signIn = shadowOf(main).getNextStartedActivity();
		final Activity account = Robolectric.buildActivity(AccountActivity.class, signIn).setup().get();
		fill(account, R.id.radio_signin, "ann@mail.org", "wrong77");
		waitFor(() -> "Error! Incorrect login or password!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.mw7sync.isAuth());
		fill(account, R.id.radio_signin, "ann@mail.org", "secret7");
		waitFor(() -> account.isFinishing());
		// The account screen's result code is handed back to the main activity by hand. The
		// checked state asserted next is read after that result is delivered.
		shadowOf(main).receiveResult(signIn, shadowOf(account).getResultCode(), null);
		assertTrue(signed.isChecked());
		resume(main);
		assertEquals("ann@mail.org", nick.getText().toString());

		// password recovery request
		final Activity recovery = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// In recovery mode the form takes the e-mail and a new password. Success is shown by the
		// recovery_success view, and the server records exactly one request.
		fill(recovery, R.id.radio_recovery, "ann@mail.org", "newpass8");
		waitFor(() -> recovery.findViewById(R.id.recovery_success).isShown());
		assertEquals(1, server.recoveries.size());
	}

	@Test
	public void aFailingServerIsReportedAsAnError() throws Exception {
		server.addUser("ann@mail.org", "secret7");
		// The cloud URL is pointed at a path under the server that fails. Sign-in must then show
		// the generic error toast, leave the app signed out and keep the account screen open.
		System.setProperty("belbero.cloud.url", server.base() + "/gone");
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		fill(account, R.id.radio_signin, "ann@mail.org", "secret7");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unknown error!", ShadowToast.getTextOfLatestToast());
		assertFalse(app.mw7sync.isAuth());
		assertFalse(account.isFinishing());
	}

	@Test
	public void theNextAccountShowsItsOwnName() throws Exception {
		// Ann signs in and a full sync stores her nick on the client. After sign-out, signing in
		// as BOB must replace it with BOB's nick.
		signIn("ann@mail.org", false, false);
		SyncService.startSyncAll(app);
		runNextService(SyncService.class);
		assertEquals("ann@mail.org", app.mw7sync.client.getNick());
		app.authSync.makeSignOut(null);
		waitFor(() -> !app.mw7sync.isAuth());
		signIn(BOB, false, false);
		assertEquals(BOB, app.mw7sync.client.getNick());
	}
}
