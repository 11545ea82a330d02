package org.belbero.android.cloud;

import static org.junit.Assert.*;

import android.app.Activity;

import org.belbero.android.R;
import org.belbero.android.activity.AccountActivity;
import org.belbero.android.service.SyncService;
import org.belbero.stubs.server.StandInServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountFaultsTest extends CloudTestBase {

	@Test
	public void aFailingServerIsReportedAsAnError() throws Exception {
		server.addUser("ann@mail.org", "secret7");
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
		signIn("ann@mail.org", false, false);
		SyncService.startSyncAll(app);
		runNextService(SyncService.class);
		assertEquals("ann@mail.org", app.mw7sync.client.getNick());
		app.authSync.makeSignOut(null);
		waitFor(() -> !app.mw7sync.isAuth());
		signIn("bob@mail.org", false, false);
		assertEquals("bob@mail.org", app.mw7sync.client.getNick());
	}
}
