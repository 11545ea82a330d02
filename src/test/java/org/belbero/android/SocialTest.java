/*
 * Runs each social job end to end through the app's screens against the server held in `server`:
 * the feed, new posts with attachments, followings and search, messages, manga comments, user and
 * group pages, and likes. Every test signs in as "ann" and seeds the server, and for manga the
 * local library, directly. It then launches or builds an activity, clicks views by id, and uses
 * waitFor to run the main looper until background results arrive. Assertions read both what the
 * screen draws and what the server recorded: posts, messages, pictures and followings. Static
 * helpers fake a pull-to-refresh gesture, write tiny JPEGs, and find the followings and search
 * lists, a page's content list and a library shelf.
 */
package org.belbero.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soundcloud.android.crop.Crop;

import org.belbero.android.activity.FollowingActivity;
import org.belbero.android.activity.GroupPageActivity;
import org.belbero.android.activity.MangaHostActivity;
import org.belbero.android.activity.MessagesActivity;
import org.belbero.android.activity.OwnFeedActivity;
import org.belbero.android.activity.ShareDetailsActivity;
import org.belbero.android.activity.UserPageActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.fragments.NewShareMessageFragment;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.sys.UriHelper;
import org.belbero.stubs.server.StandInServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The social pages, each job run from the app's screens against the stand-in server. */
public class SocialTest extends SocialTestBase {

	@Test
	public void feedShowsFollowedPostsRefreshesAndOpensDetails() throws Exception {
		signIn("ann");
		String bob = server.addUser("bob", "x");
		server.follow("ann", bob);
		String hello = server.addPost("bob", null, "Hello from Bob");
		// The details page must list Ann's reply to Bob's post later, and her own note should show
		// in the feed beside Bob's posts.
		server.addReply("ann", hello, null, "Nice one");
		server.addPost("ann", null, "My own note");

		Activity main = launch();
		openTab(main, R.string.feed);
		waitForText(main, "Hello from Bob");
		assertTrue(screen(main).contains("My own note"));

		server.addPost("bob", null, "Newer from Bob");
		PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.feed_list);
		// The post added after launch appears only once the pull gesture makes the feed reload.
		pull(pull);
		waitForText(main, "Newer from Bob");
		ListView list = pull.getAdapterView();

		// reshare Bob's post: the heart counts one
		click(row(list, "Hello from Bob").findViewById(R.id.share_button));
		// A disabled share button marks the reshare as done. Its text then carries the count with
		// a trailing line break, "1\n", and the server holds exactly one post with reshareOf set.
		waitFor(() -> !row(list, "Hello from Bob").findViewById(R.id.share_button).isEnabled());
		assertEquals("1\n", screenOf(row(list, "Hello from Bob").findViewById(R.id.share_button)));
		assertEquals(1, server.posts.stream().filter(p -> p.reshareOf != null).count());

		// a reply begun and then cancelled leaves the reply button on
		View reply = row(list, "Hello from Bob").findViewById(R.id.reply_button);
		click(reply);
		// Pressing the reply dialog's negative button cancels it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(reply.isEnabled());

		// the post's details list its replies
		click(row(list, "Hello from Bob").findViewById(R.id.expand));
		// started() takes the Intent the expand click sent and builds that activity, so the
		// details screen runs its own load.
		ShareDetailsActivity details = started(main, ShareDetailsActivity.class);
		waitForText(details, "Nice one");

		// own feed: the own note and the reshare; remove the note
		click(main.findViewById(R.id.own_feed));
		OwnFeedActivity own = started(main, OwnFeedActivity.class);
		waitForText(own, "My own note");
		assertTrue(screen(own).contains("Hello from Bob"));
		// The own feed holds only Ann's posts: her note and her reshare of Bob's post, not Bob's
		// newer post.
		assertFalse(screen(own).contains("Newer from Bob"));
		ListView ownList = ((PullToRefreshListView) own.findViewById(R.id.feed_list)).getAdapterView();
		click(row(ownList, "My own note").findViewById(R.id.delete));
		answerDialog(null);
		waitFor(() -> !screen(own).contains("My own note"));
		// Deletion is checked on both sides: the row leaves the screen and no post with that text
		// remains on the server.
		assertEquals(0, server.posts.stream().filter(p -> "My own note".equals(p.text)).count());
	}

	/** Pulls the list down from its top and lets go, as the user refreshes. */
	static void pull(PullToRefreshListView pull) {
		// All three events share one down and event time t. x stays at 50 while y goes from 5 to
		// 300, a 295-pixel drag down that ends with ACTION_UP at the same point.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}})
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
	}

	/**
	 * Writes a 4×4 black RGB image as JPEG, so the picked and cropped files hold real image bytes
	 * that the app can read and the upload can be compared with.
	 */
	static void jpeg(File f) throws Exception {
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	@Test
	public void newPostWithMangaAndCroppedPictureIsUploadedAndShownInTheFeed() throws Exception {
		signIn("ann");
		libraryManga("Alpha", "http://localhost:9/manga/alpha.html");
		Activity main = launch();
		openTab(main, R.string.feed);
		click(main.findViewById(R.id.new_message));
		NewShareMessageFragment post = (NewShareMessageFragment) dialog(main, "NewShareMessage");
		View v = post.getView();
		((EditText) v.findViewById(R.id.message)).setText("Look at this");

		click(v.findViewById(R.id.attach_button));
		choose("Manga from library");
		ListView mangas = (ListView) dialog(main, "MangaChoiser").getView().findViewById(R.id.list_mangas);
		// Row 0 of the manga chooser must start with the library manga's title, drawn as its own
		// line.
		assertTrue(screenOf(mangas.getAdapter().getView(0, null, mangas)).startsWith("Alpha\n"));
		mangas.performItemClick(null, 0, 0);
		// The attach icon turns visible once the manga is chosen.
		assertEquals(View.VISIBLE, v.findViewById(R.id.attach_icon).getVisibility());

		click(v.findViewById(R.id.attach_button));
		choose("Image");
		File picked = new File(StorageHelper.CacheDir, "picked.jpg");
		jpeg(picked);
		// The first started activity is the image picker. Answering it with the picked file's Uri
		// makes the app start the crop screen, whose Intent carries that Uri as data.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals(Uri.fromFile(picked), crop.getData());
		// Crop.getOutput gives the Uri the cropped image goes to; the test writes a JPEG there and
		// returns that Uri, as the crop screen would.
		File cropped = new File(Crop.getOutput(crop).getPath());
		jpeg(cropped);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Crop.getOutput(crop)));

		click(v.findViewById(R.id.share_button));
		waitFor(() -> !post.isAdded());
		// The uploaded bytes must equal the cropped file, not the picked one. The post's link
		// names the same picture path with a "p" prefix, and its text is the typed message.
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), server.pictures.get("/shares/1.jpg"));
		assertTrue(server.posts.stream().anyMatch(p -> "p/shares/1.jpg".equals(p.link) && "Look at this".equals(p.text)));
		// The feed shows the new post only after a refresh.
		pull((PullToRefreshListView) main.findViewById(R.id.feed_list));
		waitForText(main, "Look at this");
	}

	@Test
	public void followingsUnfollowSearchAndFollow() throws Exception {
		signIn("ann");
		String bob = server.addUser("bob", "x"), carl = server.addUser("carl", "x");
		server.follow("ann", bob);
		Activity main = launch();
		openTab(main, R.string.feed);
		click(main.findViewById(R.id.followings));
		FollowingActivity following = started(main, FollowingActivity.class);
		waitForText(following, "bob");
		// lists() tells the followings list from the search list by their header counts.
		ListView followings = lists(following)[0], search = lists(following)[1];

		click(row(followings, "bob").findViewById(R.id.unfollow));
		waitFor(() -> row(followings, "bob").findViewById(R.id.follow).getVisibility() == View.VISIBLE);
		// Unfollowing flips the row's button to follow and empties Ann's followings on the server.
		assertTrue(server.user("ann").following.isEmpty());

		EditText q = (EditText) search.findViewById(R.id.search_edit);
		q.setText("car");
		q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The adapter count includes the search box header, so 2 means one result for "car", which
		// must be carl.
		waitFor(() -> search.getAdapter().getCount() == 2);
		click(row(search, "carl").findViewById(R.id.follow));
		waitFor(() -> row(search, "carl").findViewById(R.id.unfollow).getVisibility() == View.VISIBLE);
		assertTrue(server.user("ann").following.contains(carl));
	}

	/** The list a page sets as its whole content. */
	static ListView content(Activity a) {
		// Takes the first child of the window's content frame, so it works only where the page's
		// layout root is the list itself.
		return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The followings page's list and the search page's list (the one with the search box). */
	static ListView[] lists(Activity a) {
		// Each list is stored at the index equal to its header count. The followings list has no
		// header and lands at 0; the search list has the search box as its one header and lands at
		// 1.
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.viewpager);
		ListView[] res = new ListView[2];
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView l = (ListView) pager.getChildAt(i);
			res[l.getHeaderViewsCount()] = l;
		}
		return res;
	}

	@Test
	public void messagesListRepliesAndTheConversationAnswers() throws Exception {
		signIn("ann");
		server.addUser("bob", "x");
		String question = server.addPost("ann", null, "Ann asks");
		server.addReply("bob", question, null, "Bob answers");
		Activity main = launch();
		openTab(main, R.string.feed);
		click(main.findViewById(R.id.messages));
		MessagesActivity messages = started(main, MessagesActivity.class);
		waitForText(messages, "Bob answers");

		ListView list = (ListView) messages.findViewById(android.R.id.list);
		// Position 0 is Bob's reply, the only row the messages page has.
		list.performItemClick(null, 0, 0);
		View talk = dialog(messages, "ConversationFragment").getView();
		waitFor(() -> screenOf(talk).contains("Ann asks"));
		((EditText) talk.findViewById(R.id.reply_edit)).setText("Thanks Bob");
		click(talk.findViewById(R.id.reply_submit));
		// The answer goes to Bob: the server must record a message with the typed text whose "to"
		// is Bob's user link.
		waitFor(() -> server.messages.stream().anyMatch(m -> "Thanks Bob".equals(m.get("text")) && server.user("bob").link().equals(m.get("to"))));
		// The reply field is cleared once the send has gone through.
		waitFor(() -> ((EditText) talk.findViewById(R.id.reply_edit)).getText().length() == 0);
	}

	@Test
	public void commentsOnAMangaPageAreReadPostedRepliedAndRemoved() throws Exception {
		signIn("ann");
		server.addUser("bob", "x");
		MangaItem alpha = libraryManga("Alpha", "http://localhost:9/manga/alpha.html");
		// The post's link is "m" plus the manga's mhash, which makes it a comment on that manga.
		// The returned id is kept to check the reply later.
		String bobs = server.addPost("bob", "m" + alpha.mhash, "Bob likes it");
		FragmentActivity page = Robolectric.buildActivity(MangaHostActivity.class, new Intent(Intent.ACTION_VIEW, UriHelper.makeShowMangaUri(alpha.id, alpha.Title))).setup().get();
		ListView list = (ListView) page.getSupportFragmentManager().findFragmentByTag("fragm_info").getView().findViewById(android.R.id.list);
		// drawing the comments' row, as scrolling down to it does, loads them
		waitFor(() -> hasRow(list, "Bob likes it"));

		((EditText) page.findViewById(R.id.reply_edit)).setText("Ann's comment");
		click(page.findViewById(R.id.reply_submit));
		waitFor(() -> hasRow(list, "Ann's comment"));
		assertTrue(server.posts.stream().anyMatch(p -> "Ann's comment".equals(p.text) && alpha.mhash.equals(p.mhash)));

		click(row(list, "Bob likes it").findViewById(R.id.reply_button));
		answerDialog("Agreed");
		// Bob's row shows its reply count once Ann's answer is stored.
		waitFor(() -> hasRow(list, "1 replies"));
		// The reply's share is Bob's comment; its numeric id is turned into text to compare with
		// the id string that addPost returned.
		assertTrue(server.posts.stream().anyMatch(p -> "Agreed".equals(p.text) && ("" + p.share.id).equals(bobs)));

		click(row(list, "Ann's comment").findViewById(R.id.delete));
		answerDialog(null);
		waitFor(() -> !hasRow(list, "Ann's comment"));
		assertFalse(server.posts.stream().anyMatch(p -> "Ann's comment".equals(p.text)));
	}

	@Test
	public void userAndGroupPagesOpenFromTheirLinksAndFollow() throws Exception {
		signIn("ann");
		String bob = server.addUser("bob", "x");
		StandInServer.User b = server.user("bob");
		// Bob gets one badge and reading times in milliseconds. The alltime value, 7200000 ms, is
		// two hours, which the user page must show with "2 00" beside the badge's title.
		b.badges.put("first_manga", new org.json.simple.JSONObject(java.util.Map.of("id", "first_manga", "summary", "First read")));
		b.times = new org.json.simple.JSONObject(java.util.Map.of("month", 60000L, "year", 3600000L, "alltime", 7200000L));
		String beta = server.addSiteManga(4660, "Beta", "Roe", "http://localhost:9/manga/beta.html", "0", "");
		server.addUserManga("bob", 4660, "Beta", "http://localhost:9/manga/beta.html");
		server.addPost("bob", null, "Bob's page post");
		// The group is tied to the Beta manga; the post whose link is "m" plus beta is the one the
		// group page should list.
		String club = server.addGroup("Beta club", "All about Beta", beta);
		server.addPost("bob", "m" + beta, "Beta is back");
		server.follow("ann", club);
		Activity main = launch();
		openTab(main, R.string.feed);
		click(main.findViewById(R.id.followings));
		FollowingActivity following = started(main, FollowingActivity.class);
		waitForText(following, "Beta club");

		// Clicking the group's row in the followings list opens its page, with the unfollow button
		// shown because Ann follows it.
		click(row(lists(following)[0], "Beta club"));
		GroupPageActivity group = started(following, GroupPageActivity.class);
		waitForText(group, "All about Beta");
		assertTrue(screen(group).contains("Action\n"));
		assertTrue(hasRow(content(group), "Beta is back"));
		assertEquals(View.VISIBLE, group.findViewById(R.id.unfollow).getVisibility());

		// The search runs on the followings screen, which the group page was started from.
		EditText q = (EditText) lists(following)[1].findViewById(R.id.search_edit);
		q.setText("bob");
		q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> lists(following)[1].getAdapter().getCount() == 2);
		click(row(lists(following)[1], "bob"));
		UserPageActivity user = started(following, UserPageActivity.class);
		waitForText(user, "Beta\n");
		String s = screen(user);
		// The assertion's message is the whole screen text, so a failure shows what the user page
		// drew.
		assertTrue(s, s.contains(user.getString(R.string.achieve_title_first)) && s.contains("bob\n") && s.contains("2 00"));
		assertTrue(hasRow(content(user), "Bob's page post"));
		click(user.findViewById(R.id.follow));
		waitFor(() -> user.findViewById(R.id.unfollow).getVisibility() == View.VISIBLE);
		assertTrue(server.user("ann").following.contains(bob));
	}

	@Test
	public void likesFromTheLibraryTheChapterListAndTheReader() throws Exception {
		signIn("ann");
		MangaItem alpha = libraryManga("Alpha", "http://localhost:9/manga/alpha.html");
		ChapterItem ch = new ChapterItem(alpha.mhash);
		ch.setTitle("Chapter 1");
		ch.setLinkDir("http://localhost:9/read/alpha-1.html");
		ch.makeHahs(true);
		app().DBAdapter.insertChapters(new ArrayList<>(List.of(ch)), alpha.id);
		Activity main = launch();

		// the library: long press the manga, Like
		AdapterView<?> shelf = shelf(((Fragment) currentTab(main)).getView(), "Alpha");
		// The shelf's long-click listener is called directly for position 0, which shelf() has
		// checked holds Alpha, to bring up the context menu.
		shelf.getOnItemLongClickListener().onItemLongClick(shelf, null, 0, 0);
		choose("Like");
		// The like is checked twice: the local database marks the "m" + mhash link as shared, and
		// the server holds a kind 4 post for the manga.
		waitFor(() -> app().DBAdapter.isShares("m" + alpha.mhash));
		assertTrue(server.posts.stream().anyMatch(p -> p.kind == 4 && alpha.mhash.equals(p.mhash)));

		// the chapter list: long press the chapter, Like
		FragmentActivity page = Robolectric.buildActivity(MangaHostActivity.class, new Intent(Intent.ACTION_VIEW, UriHelper.makeShowMangaUri(alpha.id, alpha.Title))).setup().get();
		ListView chapters = ((PullToRefreshListView) page.getSupportFragmentManager().findFragmentByTag("fragm_chapters").getView().findViewById(R.id.lv_chapters)).getAdapterView();
		waitFor(() -> hasRow(chapters, "Chapter 1"));
		// performLongClick returns true only when a listener handled it.
		assertTrue(row(chapters, "Chapter 1").findViewById(R.id.chapter_row_layout).performLongClick());
		choose("Like");
		// The chapter like's link is "c", the manga's mhash, a dash and the chapter's chash; the
		// server post carrying it has kind 5.
		waitFor(() -> app().DBAdapter.isShares("c" + alpha.mhash + "-" + ch.chash));
		assertTrue(server.posts.stream().anyMatch(p -> p.kind == 5 && p.link.equals("c" + alpha.mhash + "-" + ch.chash)));

		// the reader: open the chapter, Like from its menu, then comment on it
		click(row(chapters, "Chapter 1").findViewById(R.id.chapter_row_layout));
		WatchActivity reader = started(page, WatchActivity.class);
		waitFor(() -> reader.getSupportFragmentManager().getFragments().size() > 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		shadowOf(reader).clickMenuItem(R.id.mi_like);
		// Two kind 5 posts are expected: the one liked from the chapter list and the one liked
		// from the reader's menu.
		waitFor(() -> server.posts.stream().filter(p -> p.kind == 5).count() == 2);
	}

	/** The library's shelf that holds the manga with the title. */
	static AdapterView<?> shelf(View v, String title) {
		// Only the adapter's first item is checked, so a shelf is found by the manga at its
		// position 0.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getCount() > 0 && ((AdapterView<?>) v).getItemAtPosition(0) instanceof MangaItem
				&& title.equals(((MangaItem) ((AdapterView<?>) v).getItemAtPosition(0)).Title))
			return (AdapterView<?>) v;
		// Searches the children depth first, and a matching child subtree is searched a second
		// time to return its result. If nothing in the tree matches, the result is null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shelf(((ViewGroup) v).getChildAt(i), title) != null)
				return shelf(((ViewGroup) v).getChildAt(i), title);
		return null;
	}
}
