package org.belbero.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belbero.stubs.server.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the app's tests share: the stand-in server that the app's hosts point at, the start from the
 * launcher as Android does it, and the texts a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer().start();
		// The properties are set before any test body runs, so code reading them during the test
		// sees this test's server.
		System.setProperty("belbero.cloud.url", server.base() + StandInServer.CLOUD);
		System.setProperty("belbero.social.url", server.base() + StandInServer.SOCIAL);
		System.setProperty("belbero.downloads.url", server.base() + StandInServer.DOWNLOADS + "/");
		System.setProperty("belbero.parsers.url", server.base() + StandInServer.PARSERS + "/");
		System.setProperty("belbero.wiki.url", server.base() + StandInServer.WIKI + "/");
		System.setProperty("belbero.fusion.url", server.base() + StandInServer.FUSION + "/v1/query");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Resolves the LAUNCHER activity through the package manager and starts it. */
	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher activity must resolve; none or several fails the test.
		assertEquals(1, found.size());
		Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		// Idling the main looper for a second runs the work the activity posted while starting.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity;
	}

	public static String screen(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	public static void collect(View v, StringBuilder out) {
		// A view that is not VISIBLE hides its whole subtree, so texts of hidden panels never
		// appear.
		if (v.getVisibility() != View.VISIBLE) return;
		// Each non-empty text becomes its own line, depth-first in child order: a title over an
		// author gives "Alpha & Omega\nJane Roe\n".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	public static Object currentTab(Activity activity) {
		// The current tab's tag is also its fragment's tag, which is how the fragment is looked
		// up.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(
				((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	public static String screenOf(View v) {
		StringBuilder out = new StringBuilder();
		collect(v, out);
		return out.toString();
	}
}
