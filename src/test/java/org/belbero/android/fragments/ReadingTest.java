package org.belbero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sonyericsson.zoom.ImageZoomView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.belbero.android.activity.WatchActivity;
import org.belbero.android.R;
import org.belbero.android.SiteLibraryBase;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * Reading in each reader kind: a library chapter opened by its belbero2://read_manga link, turned
 * page by page into the next chapter and back, a chapter of a manga outside the library opened by
 * the explicit intent, and a folder of images.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ReadingTest extends SiteLibraryBase {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> kinds() {
		return Arrays.asList(new Object[][] { { "simple" }, { "pagination" }, { "pagination_vert" }, { "pagination_dual" } });
	}

	final String kind;
	ActivityController<WatchActivity> reader;

	public ReadingTest(String kind) {
		this.kind = kind;
	}

	@Test
	public void readsInThisReader() throws Exception {
		pref("prefReaderKind", kind);
		pref("prefUseVolumeButtons", true);
		pref("prefZoomCtrls", true);
		Activity main = launch();

		WatchActivity.readThisChapter(main, manga, chapter(0));
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals("belbero2", link.getData().getScheme());
		BaseReaderFragment f = open(link);
		waitFor(() -> shows(f, 0, 0));
		assertTrue(new File(chapter(0).storeDir, "1-1.jpg").exists());
		if (f.zoomView != null) {
			float zoom = f.zoomView.zoomControl.getZoomState().getZoom();
			((ViewGroup) reader.get().findViewById(R.id.zoom_ctrls)).getChildAt(1).performClick();
			assertEquals(zoom * 1.5f, f.zoomView.zoomControl.getZoomState().getZoom(), 0.01f);
		}

		turn(true);
		waitFor(() -> shows(f, 0, 1));
		assertTrue(app.DBAdapter.getChapterById(chapter(0).id, manga.mhash).isRead);
		for (int i = 0; i < 3 && f.currentChapter.id.equals(chapter(0).id); i++) {
			turn(true);
			waitFor(() -> f.currentChapter.pages.size() > 0);
		}
		waitFor(() -> shows(f, 1, 0));
		for (int i = 0; i < 3 && f.currentChapter.id.equals(chapter(1).id); i++) {
			turn(false);
			waitFor(() -> f.currentChapter.pages.size() > 0);
		}
		waitFor(() -> shows(f, 0, 1));
		reader.pause().stop().destroy();

		// the menu's next chapter once the seamless readers hold its pages
		WatchActivity.readThisChapter(main, manga, chapter(0));
		BaseReaderFragment menuNext = open(shadowOf(main).getNextStartedActivity());
		waitFor(() -> shows(menuNext, 0, 0));
		turn(true);
		waitFor(() -> shows(menuNext, 0, 1));
		chapterFromTheMenu(R.string.menu_next_chapter);
		waitFor(() -> shows(menuNext, 1, 0) && menuNext.currentChapter.pages.size() > 0);
		reader.pause().stop().destroy();

		// the menu's previous chapter at once, before the seamless readers hold it
		WatchActivity.readThisChapter(main, manga, chapter(1));
		BaseReaderFragment menuPrev = open(shadowOf(main).getNextStartedActivity());
		waitFor(() -> shows(menuPrev, 1, 0));
		chapterFromTheMenu(R.string.menu_prev_chapter);
		waitFor(() -> shows(menuPrev, 0, 0));
		turn(true);
		waitFor(() -> shows(menuPrev, 0, 1));
		reader.pause().stop().destroy();

		MangaItem outside = catalogueManga();
		WatchActivity.readThisChapter(main, outside, (ChapterItem) outside.Chapters.get(1));
		Intent explicit = shadowOf(main).getNextStartedActivity();
		assertEquals(WatchActivity.class.getName(), explicit.getComponent().getClassName());
		BaseReaderFragment g = open(explicit);
		waitFor(() -> g.currentChapter.pages.size() == 1 && image());
		reader.pause().stop().destroy();

		File dir = new File(StorageHelper.MainAppDir, "scans/");
		dir.mkdirs();
		String pages = "";
		for (String n : new String[] { "a", "b", "c" }) {
			Files.write(new File(dir, n + ".png").toPath(), png());
			pages += (pages.isEmpty() ? "" : ",") + dir + "/" + n + ".png";
		}
		WatchActivity.readChapterFromFolder(main, 1, dir + "/", pages, "Scans", "", false);
		BaseReaderFragment h = open(shadowOf(main).getNextStartedActivity());
		waitFor(() -> h.currentChapter.pageIndex == 1 && image());
		turn(true);
		waitFor(() -> h.currentChapter.pageIndex == 2 && h.currentChapter.isRead);
	}

	/** Starts the reader from the intent as Android hands it over: written to a parcel and read back. */
	BaseReaderFragment open(Intent intent) {
		android.os.Parcel parcel = android.os.Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		intent = Intent.CREATOR.createFromParcel(parcel);
		intent.setExtrasClassLoader(getClass().getClassLoader());
		parcel.recycle();
		reader = Robolectric.buildActivity(WatchActivity.class, intent).setup();
		return (BaseReaderFragment) reader.get().getSupportFragmentManager().getFragments().get(0);
	}

	/** The reader is on the page of the library chapter and shows an image. */
	boolean shows(BaseReaderFragment f, int chapter, int page) {
		if (running(f.loaderChapter) || running(f.loaderPage))
			return false;
		return f.currentChapter != null && f.currentChapter.id.equals(chapter(chapter).id) && f.currentChapter.pageIndex == page
				&& image();
	}

	static boolean running(android.os.AsyncTask<?, ?, ?> task) {
		return task != null && task.getStatus() != android.os.AsyncTask.Status.FINISHED;
	}

	/** Whether a page image shows in the reader. */
	boolean image() {
		return find(reader.get().getWindow().getDecorView(), v -> v instanceof ImageZoomView && ((ImageZoomView) v).getBitmap() != null
				|| v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) != null;
	}

	/** Picks the item of this title in the reader's options menu. */
	void chapterFromTheMenu(int title) {
		Menu menu = new RoboMenu(reader.get());
		reader.get().onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(reader.get().getString(title)))
				reader.get().onOptionsItemSelected(menu.getItem(i));
	}

	/**
	 * A page turn as the reader takes it: a tap on the right or left edge in the simple and the
	 * horizontal reader, the volume keys forward and a drag back in the vertical one, the volume
	 * keys in the dual-page one.
	 */
	void turn(boolean forward) {
		View screen = reader.get().getWindow().getDecorView();
		int w = screen.getWidth(), h = screen.getHeight();
		if (kind.equals("pagination_vert") && !forward) {
			touch(screen, MotionEvent.ACTION_DOWN, w / 2, 10);
			for (int i = 1; i <= 10; i++)
				touch(screen, MotionEvent.ACTION_MOVE, w / 2, 10 + i * (h - 20) / 10);
			touch(screen, MotionEvent.ACTION_UP, w / 2, h - 10);
		} else if (!kind.equals("simple") && !kind.equals("pagination")) {
			reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, forward ? KeyEvent.KEYCODE_VOLUME_DOWN : KeyEvent.KEYCODE_VOLUME_UP));
		} else {
			touch(screen, MotionEvent.ACTION_DOWN, forward ? w - 5 : 5, h / 2);
			touch(screen, MotionEvent.ACTION_UP, forward ? w - 5 : 5, h / 2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		}
	}

	static void touch(View screen, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		screen.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
