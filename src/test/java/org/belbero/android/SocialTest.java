package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.belbero.android.activity.OwnFeedActivity;
import org.belbero.android.activity.ShareDetailsActivity;
import org.belbero.android.fragments.FeedFragment;
import org.junit.Test;

/** The social pages, each job run from the app's screens against the stand-in server. */
public class SocialTest extends SocialTestBase {

	@Test
	public void feedShowsFollowedPostsRefreshesAndOpensDetails() throws Exception {
		signIn("ann");
		String bob = server.addUser("bob", "x");
		server.follow("ann", bob);
		String hello = server.addPost("bob", null, "Hello from Bob");
		server.addReply("ann", hello, null, "Nice one");
		server.addPost("ann", null, "My own note");

		Activity main = launch();
		openTab(main, R.string.feed);
		waitForText(main, "Hello from Bob");
		assertTrue(screen(main).contains("My own note"));

		server.addPost("bob", null, "Newer from Bob");
		PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.feed_list);
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}})
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
		waitForText(main, "Newer from Bob");
		ListView list = pull.getAdapterView();

		// reshare Bob's post: the heart counts one
		View bobsRow = row(list, "Hello from Bob");
		click(bobsRow.findViewById(R.id.share_button));
		waitFor(() -> server.posts.stream().anyMatch(p -> p.reshareOf != null));
		waitFor(() -> !row(list, "Hello from Bob").findViewById(R.id.share_button).isEnabled());

		// the post's details list its replies
		click(row(list, "Hello from Bob").findViewById(R.id.expand));
		ShareDetailsActivity details = started(main, ShareDetailsActivity.class);
		waitForText(details, "Nice one");

		// own feed: the own note and the reshare; remove the note
		click(main.findViewById(R.id.own_feed));
		OwnFeedActivity own = started(main, OwnFeedActivity.class);
		waitForText(own, "My own note");
		assertTrue(screen(own).contains("Hello from Bob"));
		assertFalse(screen(own).contains("Newer from Bob"));
		ListView ownList = ((PullToRefreshListView) own.findViewById(R.id.feed_list)).getAdapterView();
		click(row(ownList, "My own note").findViewById(R.id.delete));
		answerDialog(null);
		waitFor(() -> !screen(own).contains("My own note"));
		assertEquals(0, server.posts.stream().filter(p -> "My own note".equals(p.text)).count());
	}
}
