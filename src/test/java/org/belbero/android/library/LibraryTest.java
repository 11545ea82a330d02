/*
 * Drives the library screen through Robolectric and checks what each action leaves behind. Manga
 * are added through the base class, and then the tests long-press shelf tiles and pick entries
 * from the newest list dialog. They check the pager's page titles and counts, the download queue,
 * the stored colours, and the files on disk. Most actions are followed by idle() so that posted
 * main-looper work runs before the next assertion, and waitFor is used where the result only
 * appears later. The second test edits categories in their dialog, including a touch drag, and
 * then relaunches to check the pages again.
 */
package org.belbero.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.adapters.MangaCategoryAdapter;
import org.belbero.android.items.MangaItem;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welvovan.common.view.MangaShelves;

import java.io.File;

/** Jobs 1 and 2: the library shelves with the manga menu, and the categories. */
public class LibraryTest extends LibraryTestBase {

	static ViewPager pager(Activity main) {
		return (ViewPager) main.findViewById(R.id.viewpager);
	}

	/**
	 * Joins each page title directly with its manga count, separated by spaces. For example, one
	 * default page holding two manga gives "Unsorted2", and after adding Later it gives "Unsorted2
	 * Later0". trim drops the trailing space.
	 */
	static String titles(Activity main) {
		MangaCategoryAdapter a = (MangaCategoryAdapter) pager(main).getAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			s.append(a.getTitle(i)).append(a.getItem(i).items.size()).append(' ');
		return s.toString().trim();
	}

	/**
	 * Matches the adapter item's title exactly and calls the long-click listener directly, passing
	 * i as both position and id and getChildAt(i) as the view. If no title matches, it throws an
	 * AssertionError naming the title, so a missing manga fails here and not later in pick.
	 */
	static void longPress(GridView grid, String title) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((MangaItem) grid.getAdapter().getItem(i)).Title.equals(title)) {
				grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
				idle();
				return;
			}
		throw new AssertionError(title);
	}

	/**
	 * The newest alert dialog's custom view must be an EditText; its text is set and the positive
	 * button is pressed.
	 */
	static void type(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		yes();
	}

	/**
	 * Matching on the title plus "\n" keeps "Later" from matching a row whose first line is, say,
	 * "Later2". Only laid-out children are searched, and on failure the message carries the list's
	 * whole visible text.
	 */
	static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (screenOf(list.getChildAt(i)).startsWith(title + "\n"))
				return list.getChildAt(i);
		throw new AssertionError(title + " not in " + screenOf(list));
	}

	/**
	 * Returns null when no fragment has that tag, so chaining isAdded or getView on the result
	 * would throw a NullPointerException.
	 */
	DialogFragment dialog(Activity main, String tag) {
		return (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void shelvesAndTheMangaMenu() throws Exception {
		Activity main = launch();
		MangaItem alpha = addManga("Alpha", "1*", "2");
		MangaItem beta = addManga("Beta", "1*");
		idle();
		// Both manga start in the single default category, so the pager has exactly one page.
		assertEquals("Unsorted2", titles(main));
		GridView grid = shelf(main, 0);
		assertTrue(screenOf(grid).contains("Alpha\n") && screenOf(grid).contains("Beta\n"));

		longPress(grid, "Alpha");
		pick("Continue reading");
		assertEquals("belbero2://read_manga?manga_id=" + alpha.id + "&chapter_id=" + Long.MAX_VALUE + "&title=Alpha",
				shadowOf(main).getNextStartedActivity().getDataString());

		// only the chapter not yet downloaded is queued
		longPress(grid, "Alpha");
		pick("Download new chapters");
		// The queue fills after the pick returns, so the test polls it. "1*" wrote a page file for
		// chapter 1, which leaves chapter "2" as the only task.
		waitFor(() -> DownloadService.sizeTasks() > 0);
		assertEquals("2", DownloadService.taskQueue.get(0).chapterTitle);
		assertEquals(1, DownloadService.sizeTasks());
		// Empties the static queue so the task does not linger into the later steps.
		DownloadService.taskQueue.clear();

		longPress(grid, "Alpha");
		pick("Categories");
		assertTrue(dialog(main, "EditMangasCategories").isAdded());
		dialog(main, "EditMangasCategories").dismiss();

		// a group: Alpha and Beta get one colour
		longPress(grid, "Alpha");
		pick("Select");
		// With selection started on Alpha, clicking the second laid-out tile adds it to the
		// selection, so the colour applies to two manga.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		((MenuBuilder) actionMenu(main.getWindow().getDecorView())).performIdentifierAction(R.id.mi_color_edit, 0);
		idle();
		GridView colours = (GridView) dialog(main, "ColorPickerDialog").getView();
		colours.performItemClick(colours.getChildAt(3), 3, 3);
		// The expected colour is parsed from the same adapter position 3 that was clicked, so the
		// check does not depend on a fixed colour value.
		int colour = Color.parseColor((String) colours.getAdapter().getItem(3));
		// Reads Beta back from the database and polls until the colour has been saved there.
		waitFor(() -> stored(beta.id).accentColor == colour);
		assertEquals(colour, stored(alpha.id).accentColor);
		assertFalse(alpha.selected || beta.selected);

		// delete takes the files with it
		longPress(grid, "Beta");
		pick("Delete");
		yes();
		// The page count dropping from 2 to 1 shows that the deletion has finished.
		waitFor(() -> titles(main).equals("Unsorted1"));
		assertFalse(new File(beta.Directory).exists());
		assertNull(stored(beta.id));
		assertFalse(screenOf(grid).contains("Beta"));

		// the classic shelf
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefLibraryClassic", true).commit();
		Activity again = launch();
		// shelf() casts rootView to GridView, so MangaShelves passing here also shows it is a
		// GridView.
		assertTrue(shelf(again, 0) instanceof MangaShelves);
		assertTrue(screenOf(shelf(again, 0)).contains("Alpha\n"));
	}

	@Test
	public void categoriesAreEditedAndThePagerFollows() throws Exception {
		Activity main = launch();
		addManga("Alpha", "1");
		addManga("Beta", "1");
		idle();
		shadowOf(main).clickMenuItem(R.id.mi_edit_categories);
		idle();
		View content = dialog(main, "EditCategories").getView();
		ListView list = (ListView) content.findViewById(R.id.cat_dialog_list);
		// Each add click opens a text dialog; type enters the name and confirms, and the new page
		// is appended to the pager.
		for (String name : new String[] { "Later", "Gone", "Done" }) {
			content.findViewById(R.id.cat_dialog_add).performClick();
			idle();
			type(name);
		}
		assertEquals("Unsorted2 Later0 Gone0 Done0", titles(main));

		row(list, "Gone").findViewById(R.id.cat_item_delete).performClick();
		idle();
		row(list, "Done").findViewById(R.id.cat_item_edit).performClick();
		idle();
		type("Finished");
		// The dialog list shows names without counts, so removing Gone and renaming Done leaves
		// three rows.
		assertEquals("Unsorted\nLater\nFinished\n", screenOf(list));

		// drag Finished by its grabber above Later
		View moved = row(list, "Finished");
		View grabber = moved.findViewById(R.id.cat_image_grabber);
		// x is half the grabber's width, so the touch lands on the grabber when it sits at the
		// row's left edge. y is the middle of the moved row in list coordinates.
		int x = grabber.getWidth() / 2, y = moved.getTop() + moved.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves upward in 8-pixel steps up to one row height; a 48-pixel row, for example, gives
		// moves at dy 0, 8, … 48, which is seven events.
		for (int dy = 0; dy <= moved.getHeight(); dy += 8)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, y - dy, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - moved.getHeight(), 0));
		idle();
		// The pager only shows the new order after Done is pressed.
		content.findViewById(R.id.cat_dialog_done).performClick();
		idle();
		assertEquals("Unsorted2 Finished0 Later0", titles(main));

		// Alpha goes to Later
		longPress(shelf(main, 0), "Alpha");
		pick("Categories");
		content = dialog(main, "EditMangasCategories").getView();
		row((ListView) content.findViewById(R.id.cat_dialog_list), "Later").findViewById(R.id.cat_item_check).performClick();
		content.findViewById(R.id.cat_dialog_done).performClick();
		idle();
		// Ticking Later moves Alpha out of the default page, so the counts go from 2/0/0 to 1/0/1.
		assertEquals("Unsorted1 Finished0 Later1", titles(main));
		// After the reorder, Later is page index 2.
		assertEquals("Alpha", ((MangaItem) shelf(main, 2).getAdapter().getItem(0)).Title);

		// the next start reads the same pages from the database
		assertEquals("Unsorted1 Finished0 Later1", titles(launch()));
	}
}
