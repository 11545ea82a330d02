/*
 * Checks two refusals: the post dialog and the conversation screen both turn back empty text, and
 * deleting another user's post leaves it in place. Each test drives the screens as Ann, then reads
 * the toast and the server's records.
 */
package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.belbero.android.activity.MessagesActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The harmless mistakes the social screens catch, and what the server refuses. */
public class SocialRulesTest extends SocialTestBase {

	@Test
	public void anEmptyPostOrReplyIsNotSent() throws Exception {
		signIn("ann");
		server.addUser("bob", "x");
		server.addReply("bob", server.addPost("ann", null, "Ann asks"), null, "Bob answers");
		Activity main = launch();
		openTab(main, R.string.feed);

		click(main.findViewById(R.id.new_message));
		View post = dialog(main, "NewShareMessage").getView();
		click(post.findViewById(R.id.share_button));
		// The toast names the empty field, and the dialog stays added, so nothing was sent.
		assertEquals("Please fill message field!", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog(main, "NewShareMessage").isAdded());
		click(post.findViewById(R.id.btn_cancel));

		click(main.findViewById(R.id.messages));
		MessagesActivity messages = started(main, MessagesActivity.class);
		waitForText(messages, "Bob answers");
		((ListView) messages.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		View talk = dialog(messages, "ConversationFragment").getView();
		waitFor(() -> screenOf(talk).contains("Ann asks"));
		// The reply field is left empty when submit is pressed.
		click(talk.findViewById(R.id.reply_submit));
		waitFor(() -> talk.findViewById(R.id.reply_submit).isEnabled());
		// An empty reply gets the general process-error toast instead, and the server is left with
		// two posts and one message.
		assertEquals(main.getString(R.string.toast_process_error), ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.posts.size());
		assertEquals(1, server.messages.size());
	}

	@Test
	public void anotherUsersPostIsNotRemoved() throws Exception {
		signIn("ann");
		server.follow("ann", server.addUser("bob", "x"));
		server.addPost("bob", null, "Bob's post");
		Activity main = launch();
		openTab(main, R.string.feed);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getAdapterView();
		waitFor(() -> hasRow(list, "Bob's post"));
		View delete = row(list, "Bob's post").findViewById(R.id.delete);
		// The delete button is pressed on Bob's row while signed in as Ann.
		click(delete);
		// The confirmation dialog is answered yes with no text.
		answerDialog(null);
		// The delete button comes back enabled once the request is over; Bob's row and his post on
		// the server both remain.
		waitFor(delete::isEnabled);
		assertTrue(hasRow(list, "Bob's post"));
		assertEquals(1, server.posts.size());
	}
}
