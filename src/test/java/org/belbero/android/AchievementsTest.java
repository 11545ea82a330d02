package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.belbero.android.achieves.BaseAchievement;
import org.belbero.android.activity.ProfileActivity;
import org.belbero.android.fragments.GrantBadgeFragment;
import org.belbero.android.items.MangaItem;
import org.belbero.android.service.SyncService;
import org.belbero.android.stat.MangaStatArray;
import org.belbero.android.stat.StatItem;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;

import java.util.Date;

/** Achievements: granted from reading, shown, listed on the profile and uploaded with the account. */
public class AchievementsTest extends SocialTestBase {

	@Test
	public void readingTwoYaoiMangasGrantsTheBadgeThatIsShownListedAndUploaded() throws Exception {
		signIn("ann");
		for (String name : new String[]{"alpha", "beta"}) {
			MangaItem m = libraryManga(name, "http://localhost:9/manga/" + name + ".html", MangaGenre.Yaoi);
			// half an hour of reading, stored with the manga as the reader's count stores it
			MangaStatArray read = new MangaStatArray(app(), (MangaItem) app().globalData.getMangaByMHash(m.mhash));
			read.load();
			// 31 × 60 × 1000 = 1,860,000 ms, that is 31 minutes, a minute over the half hour.
			read.alltime.value = 31 * 60 * 1000;
			read.save();
		}
		String yaoi = app().getString(R.string.achieve_title_yaoi);

		// the main screen calculates on resume and the grant broadcast opens the badge
		Activity main = launch();
		waitFor(() -> dialog(main, "GrantBadgeFragment") != null);
		assertTrue(screenOf(dialog(main, "GrantBadgeFragment").getView()).contains(yaoi));
		// turned, the screen builds the dialog anew with the same badge
		main.recreate();
		ShadowLooper.idleMainLooper();
		// recreate() replaces the activity, so the new instance is taken from the controller held
		// by the old one's shadow.
		Activity turned = ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(main), "controller")).get();
		assertTrue(screenOf(dialog(turned, "GrantBadgeFragment").getView()).contains(yaoi));

		shadowOf(turned).clickMenuItem(R.id.mi_profile);
		ProfileActivity profile = started(turned, ProfileActivity.class);
		assertTrue(screenOf(profile.getSupportFragmentManager().findFragmentByTag("achieves").getView()).contains(yaoi));

		shadowOf(turned).clickMenuItem(R.id.mi_sync_readed);
		Intent sync;
		// Other services may be started first; they are skipped until the one with action
		// "sync_all".
		do
			sync = shadowOf(app()).getNextStartedService();
		while (!"sync_all".equals(sync.getAction()));
		// the service's work, run here to its end
		java.lang.reflect.Method work = SyncService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		// setAccessible lets the test call onHandleIntent directly, so the upload finishes on this
		// thread before the server is checked.
		work.setAccessible(true);
		work.invoke(Robolectric.buildService(SyncService.class, sync).create().get(), sync);
		assertTrue(server.user("ann").badges.containsKey("yaoi"));
		assertTrue(server.user("ann").times.containsKey("alltime"));
		// Exactly one post may carry the badge's link, "a" + user id + "-yaoi", e.g. "a7-yaoi" for
		// id 7.
		assertEquals(1, server.posts.stream().filter(p -> ("a" + server.user("ann").id + "-yaoi").equals(p.link)).count());
	}

	@Test
	public void aFiveHourDayGrantsTheMarathonerWithThatTime() throws Exception {
		// 5 × 3600000 + 60000 = 18,060,000 ms, five hours and one minute, which the summary prints
		// at its end as "5 h 1 min 0 s".
		app().DBAdapter.insertStat(new StatItem(StatItem.KIND_DAY, new Date(), 5 * 3600000L + 60000L, 3));
		app().achievementHelper.asyncCalc();
		BaseAchievement marathoner = app().achievementHelper.getAchievementById(BaseAchievement.ID_MARATHONER);
		waitFor(marathoner::getGranted);
		assertTrue(marathoner.summary, marathoner.summary.endsWith(" 5 h 1 min 0 s"));
	}
}
