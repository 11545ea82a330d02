/*
 * Hosts the full-screen manga reader: it works out which manga and chapter to open from the launch
 * intent, picks one of four reader fragments by the manga's or the global viewer setting, and
 * hands that fragment the chapter to load. A chapter arrives in one of three ways: as ids in a
 * data URI, which a background loader resolves; as folder details in the URI, which are built into
 * an SD-card manga on the spot; or as parcelled objects in extras. Touches on the fragment feed a
 * gesture detector whose flings and taps, together with volume and d-pad keys, turn pages or
 * toggle the action bar and system bars, as the static preference fields allow. The options menu
 * adds chapter navigation, sharing, wallpaper and cropping, and the chosen menu id is kept in a
 * field until the crop result returns. Static helpers build the intents that other screens use to
 * open it.
 */
package org.belbero.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.fragments.BaseReaderFragment;
import org.belbero.android.fragments.HorizontalSeamlessReaderFragment;
import org.belbero.android.fragments.ReaderDualPagesFragment;
import org.belbero.android.fragments.ReaderFragment;
import org.belbero.android.fragments.VerticalSeamlessReaderFragment;
import org.belbero.android.helpers.MangaAsyncLoader;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.sys.UriHelper;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.ShareUtils;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.common.wrap.WrapMethods;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserSDCard;

/**
 * Acts as its own loader callbacks and gesture listener; the fragment chosen in onCreate receives
 * every page and chapter action.
 */
public class WatchActivity extends SecondActivity implements LoaderManager.LoaderCallbacks<MangaAsyncLoader.WrapResult>, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Id passed to showDialog for the share chooser, which onCreateDialog builds.
     */
    private static final int SHARE_DIALOG = 512;

    public static final String TAG = "WatchActivity";

    public static final String KEY_MANGA_ID = "manga_id";

    /**
     * Menu ids for items added in code rather than from the menu resource, used for chapter
     * navigation on Honeycomb and later.
     */
    private static final int MENU_CHAPTER_SHARE = 1001;
    private static final int MENU_CHAPTER_NEXT = 1003;
    private static final int MENU_CHAPTER_PREV = 1004;

    private GestureDetector mGestureDetector;

    /**
     * Tap zone borders in pixels, recomputed by initScreenVars on each resume and configuration
     * change; each outer band is 30 percent of its screen side.
     */
    private int mScreenWidth;
    private int mFirstPartX;
    private int mThirdPartX;
    private int mFirstPartY;
    private int mThirdPartY;

    /**
     * Cleared for the vertical and dual-page readers, which turns off fling and edge-tap page
     * turns in this activity.
     */
    boolean allowNavigation = true;

    /**
     * Whether the action bar and system bars are currently shown; a tap in the screen centre
     * toggles it.
     */
    private boolean mShowActionBar = false;

    /**
     * Taken from the manga_id and chapter_id query parameters, with Long.MAX_VALUE as the default
     * given to getLongDef, and passed to the loader.
     */
    public long mangaId;

    public long chapterId;

    /**
     * Set on the first finger down and cleared when a second pointer lands or the gesture is
     * cancelled, so a pinch does not end as a tap.
     */
    boolean allowTap;

    private BaseReaderFragment readerFragment;

    ViewHelper.LoadingViewer loadingViewer;


    View likeButton;
    View commentButton;

    /**
     * View that received the latest touch; it is handed to the fragment on double tap.
     */
    View lastView;

    /**
     * Global reader preferences held in static fields; the values here apply until assigned, and
     * getReaderKind lets a manga's own setting override PrefReaderKind.
     */
    public static String PrefReaderKind = "pagination";
    public static String PrefScaleMode = "fit_width";

    public static boolean PrefUseVolumeButtons = false;
    public static boolean PrefUseTapping = true;
    public static boolean PrefUseFlipping = true;
    public static boolean PrefUseTrackPad = true;
    public static boolean PrefUseArrowsButtons = false;

    public static boolean PrefToggleTapMode = false;

    public static boolean PrefAutoRotate = false;
    public static boolean PrefLandscapeOrientation = true;
    public static boolean PrefZoomCtrls = false;
    public static boolean PrefShowPageNum = false;
    @SuppressWarnings("WeakerAccess")
    public static boolean PrefLockScreenMode = true;

    @SuppressWarnings("WeakerAccess") public static boolean PrefShowStatusBar = false;

    public static String PrefBackgroundColor = "white";
    public static String PrefReadingDir = "left_to_right";

    /**
     * Folder-mode values read from the launch URI; fileIndex falls back to -1 through getIntDef.
     */
    String title, folder, pages, link;
    int fileIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Ties the volume keys to the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Window features have to be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        if (AppUtils.isHoneycomb())
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        // Below API 19 the status bar is hidden with the plain fullscreen flag; from API 19 on,
        // immersive mode is applied once the layout exists.
        if(!PrefShowStatusBar && Build.VERSION.SDK_INT < 19)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Requests the preferred orientation before the layout is inflated; onResume applies it
        // again.
        screenOrientation();


        setContentView(R.layout.watch);

        if(!PrefShowStatusBar && Build.VERSION.SDK_INT >= 19)
            hideSystemUI();

        Intent intent = getIntent();

        loadingViewer = new ViewHelper.LoadingViewer(this, R.id.view_loading);
        likeButton = findViewById(R.id.like);
        commentButton = findViewById(R.id.comment);

        MangaItem manga = null;
        ChapterItem chapter = null;

        // There are three launch forms: a data URI with manga_id, resolved by the loader; a data
        // URI without it, for a chapter stored in a folder; or parcelled manga and chapter extras.
        Uri uri = intent.getData();
        if (uri != null) {
            title = uri.getQueryParameter("title");

            String mid = uri.getQueryParameter("manga_id");
            String cid = uri.getQueryParameter("chapter_id");

            if (mid != null) {
                mangaId = GlobalTypeUtils.getLongDef(mid, Long.MAX_VALUE);
                chapterId = GlobalTypeUtils.getLongDef(cid, Long.MAX_VALUE);

                manga = mApp.globalData.getMangaById(mangaId);

                // onLoadFinished calls loadManga itself, so chapter stays null on this path and no
                // runAfterStart is set; the manga fetched here still decides the reader kind
                // below.
                getSupportLoaderManager().initLoader(0, null, this);
            } else {
                folder = uri.getQueryParameter("folder");

                pages = uri.getQueryParameter("pages");
                link = uri.getQueryParameter("link");

                fileIndex = GlobalTypeUtils.getIntDef(uri.getQueryParameter("index"), -1);

                // Builds an in-memory manga for the SD-card parser, read left to right, whose
                // single chapter points at the folder, the page list string and the starting page
                // index.
                manga = new MangaItem();
                manga.Title = title;
                manga.parserId = ParserSDCard.ID;
                manga.ReadIsRightToLeft = false;
                manga.setMangaLink(folder);

                chapter = (ChapterItem) manga.createChapterItem();
                chapter.setTitle(title);
                chapter.storeDir = folder;
                chapter.setLinkDir(link);
                chapter.pageIndex = fileIndex;

                chapter.setPages(pages);
            }
        } else {
            if (intent.hasExtra("manga")) {
                manga = intent.getParcelableExtra("manga");
                chapter = intent.getParcelableExtra("chapter");
            } else {
                // Without a URI or a manga extra nothing else is set up, because the method
                // returns before any fragment is added.
                setResult(RESULT_CANCELED);
                return;
            }
        }

        // A manga's own pref_viewer setting wins over the global PrefReaderKind; any value not
        // matched below falls back to the plain ReaderFragment.
        String kind = getReaderKind(manga);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (kind.equals("pagination")) {
            allowNavigation = true;
            readerFragment = new HorizontalSeamlessReaderFragment();
        } else if (kind.equals("pagination_vert")) {
            allowNavigation = false;
            readerFragment = new VerticalSeamlessReaderFragment();
        } else if (kind.equals("pagination_dual")) {
            allowNavigation = false;
            readerFragment = new ReaderDualPagesFragment();
        } else {
            allowNavigation = true;
            readerFragment = new ReaderFragment();
        }

        // commit() only schedules the transaction, so the fragment is not attached yet; the fields
        // below are plain assignments, and the chapter load waits for onResume.
        ft.add(R.id.watch_layout, readerFragment);
        ft.commit();

        readerFragment.loadingViewer = loadingViewer;
        readerFragment.setOnTouchListener(touchListener);

        // The load is deferred to onResume, by which time the committed fragment is attached; the
        // runnable clears itself, so it runs only once even across later resumes.
        if (manga != null && chapter != null) {
            final MangaItem finalManga = manga;
            final ChapterItem finalChapter = chapter;
            runAfterStart = new Runnable() {
                @Override
                public void run() {
                    loadManga(finalManga, finalChapter);
                    runAfterStart = null;
                }
            };
        }

        initActionBar();

        // The activity handles both the gesture and the double-tap callbacks, and the touch
        // listener feeds it every event.
        mGestureDetector = new GestureDetector(this, this);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
        System.gc();
    }

    /**
     * Single route to the fragment's load, used by both runAfterStart and the loader callback.
     */
    void loadManga(MangaItem manga, ChapterItem chapter) {
        readerFragment.loadManga(manga, chapter);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    Runnable runAfterStart;

    @Override
    protected void onResume() {
        // Orientation and tap-zone sizes are re-evaluated on every resume, so preference changes
        // made while away take effect.
        super.onResume();

        screenOrientation();
        initScreenVars();

        if (runAfterStart != null)
            runAfterStart.run();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen size changes with rotation, so the tap zones are recomputed before the fragment
        // is told of the change.
        initScreenVars();
        if (readerFragment != null)
            readerFragment.onConfigChanged();
    }


    void initActionBar() {

        // mShowActionBar is false at creation, so the bar starts hidden.
        if (mShowActionBar)
            mActionBar.show();
        else
            mActionBar.hide();

        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_overlay_back));

        readerFragment.setOnTouchListener(touchListener);
        readerFragment.actionBar = mActionBar;

        // socialButtonsVisibility starts true, so this false call passes the change check and
        // hides both buttons.
        showSocialButtons(false);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeChapter(v);
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Reads the fragment's current chapter at click time rather than at setup, so a
                // comment goes to whatever chapter is on screen; nothing happens before a chapter
                // is loaded.
                final ChapterItem chapter = readerFragment.currentChapter;
                final MangaItem manga = readerFragment.currentManga;

                if (chapter == null || manga == null)
                    return;

                final View replyLayout = View.inflate(mActivity, R.layout.reply_field, null);

                AppUtils.showYesNoDialog(mActivity, "Comment", "Please enter message", replyLayout, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        EditText et = (EditText) replyLayout.findViewById(R.id.reply_edit);
                        // The button stays disabled until asyncShare reports back, which blocks a
                        // second send; the result then re-enables it and hides the social buttons.
                        view.setEnabled(false);
                        mApp.socialSync.asyncShare(et.getText().toString(), manga, chapter, new AsyncHelper.OnWorkResult() {
                            @Override public void onResult(Object obj) {
                                view.setEnabled(true);
                                showSocialButtons(false);
                            }
                        });
                    }
                }, null);
            }
        });
    }

    /**
     * Calls asyncShare with a null message for the current chapter. The view is null when this is
     * called from the menu item, so then no button is disabled and the social buttons are not
     * hidden afterwards.
     */
    private void likeChapter(final View view) {
        final ChapterItem chapter = readerFragment.currentChapter;
        final MangaItem manga = readerFragment.currentManga;

        if (chapter == null || manga == null)
            return;

        if (view != null)
            view.setEnabled(false);

        mApp.socialSync.asyncShare(null, manga, chapter, new AsyncHelper.OnWorkResult() {
            @Override public void onResult(Object obj) {
                if (view != null) {
                    view.setEnabled(true);
                    showSocialButtons(false);
                }

            }
        });
    }

    /**
     * Returns false, so the fragment's own view still handles every event after the gesture
     * detector has seen it.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            lastView = v;

            final int action = event.getAction();

            // Masking drops the pointer index bits, so ACTION_POINTER_DOWN matches for any
            // additional finger.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    allowTap = true;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    allowTap = false;
                    break;
            }

            mGestureDetector.onTouchEvent(event);

            return false;
        }
    };

    /**
     * Splits each screen side 30/40/30: on a 1080 x 1920 display mFirstPartX is 324, mThirdPartX
     * 756, mFirstPartY 576 and mThirdPartY 1344. The int cast truncates, so an outer band is never
     * wider than 30 percent.
     */
    private void initScreenVars() {
        Display display = getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        final int mScreenHeight = display.getHeight();
        mFirstPartX = (int) ((double) mScreenWidth * 0.3);
        mThirdPartX = mScreenWidth - mFirstPartX;
        mFirstPartY = (int) ((double) mScreenHeight * 0.3);
        mThirdPartY = mScreenHeight - mFirstPartY;

        // The fullscreen and keep-screen-on flags are applied here from the current preferences on
        // each resume and configuration change.
        if (PrefShowStatusBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (PrefLockScreenMode)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Requests sensor rotation or a fixed landscape or portrait orientation from the preferences.
     * It returns true only when it has just requested a fixed orientation that the display's
     * current rotation does not match. For example, with landscape preferred, a non-landscape
     * request and ROTATION_0, it requests landscape and returns true; at ROTATION_90 it returns
     * false.
     */
    @SuppressLint("NewApi")
    private boolean screenOrientation() {
        int orient = getRequestedOrientation();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // -1 when the rotation can't be queried
        int rotation = -1;
        // Rotation stays -1 below Froyo, which makes both fixed-orientation branches return true.
        if (AppUtils.getVersionSDK() >= Build.VERSION_CODES.FROYO)
            rotation = WrapMethods.getRotation(display);

        // Switches to sensor rotation only when the requested orientation is not unspecified,
        // since an unspecified one already leaves the choice to the system.
        if (PrefAutoRotate && orient != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        } else if (!PrefAutoRotate) {
            if (PrefLandscapeOrientation && orient != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                return !(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
            } else if (!PrefLandscapeOrientation && orient != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                return !(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
            }
        }

        return false;
    }

    /**
     * Volume down and d-pad right move forward, while volume up and d-pad left move back. Only
     * key-down events turn pages and return true. These four keys never reach
     * super.dispatchKeyEvent; every other key does.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean value = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (PrefUseVolumeButtons && event.getAction() == KeyEvent.ACTION_DOWN) {
                    readerFragment.nextPage(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (PrefUseTrackPad && event.getAction() == KeyEvent.ACTION_DOWN) {
                    readerFragment.nextPage(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
                    return true;
                }
                break;
            default:
                value = super.dispatchKeyEvent(event);
                break;
        }

        return value;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case SHARE_DIALOG:
                final CharSequence[] pvItems = {getString(R.string.dialog_share_message), getString(R.string.dialog_share_page)};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_share_title));
                // The first choice shares the chapter title and link as text. The second crops the
                // current page, and because menuId still holds mi_share from opening this dialog,
                // cropAndShare uses a free-form crop and onActivityResult then shares the image
                // with text.
                builder.setItems(pvItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (item == 0 && readerFragment.currentChapter != null) {
                            ShareUtils.ShareMessage(WatchActivity.this, getString(R.string.title_share), "",
                                    readerFragment.currentChapter.title + ' ' + readerFragment.currentChapter.linkDir, PrefsStoreHelper.PrefSocialTag);
                        } else if (item == 1)
                            cropAndShare();
                    }
                });
                dialog = builder.create();
                break;
        }

        return dialog;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.watch_menu, menu);

        // On Honeycomb and later, the previous and next chapter entries are added as icon action
        // items; WrapFunction11 keeps the API 11 call in its own class.
        if (AppUtils.UpToHoneycomb) {
            WrapFunction11.wrapShowAsAction(menu.add(0, MENU_CHAPTER_PREV, 0, getString(R.string.menu_prev_chapter)), R.drawable.ic_prev_chapter);
            WrapFunction11.wrapShowAsAction(menu.add(0, MENU_CHAPTER_NEXT, 0, getString(R.string.menu_next_chapter)), R.drawable.ic_next_chapter);
        }

        // The like, crop-and-share and user-picture entries are hidden while mw7sync.isAuth() is
        // false.
        if(!mApp.mw7sync.isAuth()) {
            menu.findItem(R.id.mi_like).setVisible(false);
            menu.findItem(R.id.mi_crop_and_share).setVisible(false);
            menu.findItem(R.id.mi_set_user_pic).setVisible(false);
        }

        return true;
    }

    /**
     * Last selected menu item. cropAndShare and onActivityResult read it to choose the crop shape
     * and what to do with the cropped image, so it must be set before a crop starts.
     */
    int menuId;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        menuId = item.getItemId();
        switch (menuId) {
            case MENU_CHAPTER_PREV:
                // Both chapter moves open the new chapter at its first page.
                readerFragment.nextChapter(false, BaseReaderFragment.ChangeChapterRule.toFirstPage);
                break;
            case MENU_CHAPTER_NEXT:
                readerFragment.nextChapter(true, BaseReaderFragment.ChangeChapterRule.toFirstPage);
                break;
            case R.id.mi_refresh_page:
                readerFragment.refreshPage();
                break;
            case R.id.mi_like:
                likeChapter(null);
                break;
            case R.id.mi_share:
                showDialog(SHARE_DIALOG);
                break;
            case R.id.mi_set_wallpaper:
                ChapterItem chapter = readerFragment.currentChapter;
                if (chapter == null)
                    break;
                PageItem page = chapter.pages.get(chapter.pageIndex);

                // The page file path is storeDir joined to the page name by plain concatenation,
                // so storeDir has to end with a separator.
                File file = new File(chapter.storeDir + page.PageName);
                if (!file.exists()) {
                    Toast.makeText(getApplicationContext(), "Seems page not load yet!", Toast.LENGTH_SHORT).show();
                    // Returning false reports the item as not handled while the page file is not
                    // yet on disk.
                    return false;
                }

                Uri inUri = Uri.fromFile(file);

                // ACTION_ATTACH_DATA wrapped in a chooser lets the user pick which app takes the
                // image as a wallpaper.
                final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(inUri, "image/jpeg");
                intent.putExtra("mimeType", "image/jpeg");

                startActivity(Intent.createChooser(intent, "Set as wallpaper:"));
                break;
            case R.id.mi_crop_and_share:
            case R.id.mi_set_user_pic:
                cropAndShare();
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }

        return value;
    }

    /**
     * Crops the current page into the cache directory under the same page name, capped at 600 x
     * 600. The share path allows any crop shape, while crop-and-share and set-user-picture force a
     * square. The result comes back to onActivityResult under Crop.REQUEST_CROP.
     */
    private void cropAndShare() {
        ChapterItem chapter = readerFragment.currentChapter;
        if (chapter == null)
            return;
        PageItem page = chapter.pages.get(chapter.pageIndex);

        File file = new File(chapter.storeDir + page.PageName);
        if (!file.exists()) {
            Toast.makeText(getApplicationContext(), "Seems page not load yet!", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri inUri = Uri.fromFile(file);
        // Kept in a field because onActivityResult needs it after the crop screen returns.
        outUri = Uri.fromFile(new File(StorageHelper.CacheDir + page.PageName));

        if (menuId == R.id.mi_share)
            new Crop(inUri).output(outUri).withMaxSize(600, 600).start(this);
        else
            new Crop(inUri).output(outUri).asSquare().withMaxSize(600, 600).start(this);
    }

    Uri outUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Acts only on a successful crop. menuId then chooses between sharing through other apps
        // and sending the image through socialSync, whose flag is true only for crop-and-share.
        if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK){
            if(menuId == R.id.mi_share) {
                ShareUtils.shareMessageAndImage(mActivity, getString(R.string.title_share),
                        readerFragment.currentChapter.title + ' ' + readerFragment.currentChapter.linkDir, outUri.toString(), PrefsStoreHelper.PrefSocialTag);
            }
            else if(menuId == R.id.mi_crop_and_share || menuId == R.id.mi_set_user_pic)
                mApp.socialSync.asyncShareImage(outUri, null, null, menuId == R.id.mi_crop_and_share, readerFragment.currentManga, readerFragment.currentChapter, null);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A page turns when the swipe is more than 70 px wide and more horizontal than vertical,
        // and the zoom view exists and was not panned sideways. A swipe from x 600 to x 400 is 200
        // px wide, so with a smaller vertical change it moves forward; from 400 to 600 it moves
        // back.
        if (e1 != null && e2 != null && allowNavigation && PrefUseFlipping) {
            float x1 = e1.getX();
            float x2 = e2.getX();

            float xdist = Math.abs(x2 - x1);
            if (readerFragment.zoomView != null && !readerFragment.zoomView.zoomControl.ChangedPanX && xdist > 70 && xdist > Math.abs(e2.getY() - e1.getY())) {
                boolean forward = x1 > x2;

                readerFragment.nextPage(forward);
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean value = true;

        float x = e.getX();
        float y = e.getY();

        // The tap is ignored after a pinch because allowTap is false. With a zoom view present,
        // tapping also needs PrefUseTapping and no pan in either direction; without one, the
        // centre toggle works even with tapping turned off.
        if (allowTap &&
                (readerFragment.zoomView == null || (PrefUseTapping && !readerFragment.zoomView.zoomControl.ChangedPanX && !readerFragment.zoomView.zoomControl.ChangedPanY))) {
            // The centre cell lies strictly inside all four borders; on 1080 x 1920, a tap at x
            // 500, y 900 toggles the bars.
            if (x > mFirstPartX && x < mThirdPartX && y > mFirstPartY && y < mThirdPartY) {
                mShowActionBar = !mShowActionBar;

                if (mShowActionBar) {
                    showSystemUI();
                    mActionBar.show();
                } else {
                    hideSystemUI();
                    mActionBar.hide();
                }
            } else {
                if (allowNavigation && PrefUseTapping) {
                    // Toggle mode uses the top and bottom bands, otherwise the left and right
                    // bands are used; other taps outside the centre do nothing. On 1080 x 1920 in
                    // the default mode, x 100 goes back, x 900 goes forward, and x 500 with y 200
                    // does nothing.
                    if (PrefToggleTapMode) {
                        if (y <= mFirstPartY)
                            readerFragment.nextPage(false);
                        else if (y >= mThirdPartY) {
                            readerFragment.nextPage(true);
                        }
                    } else {
                        if (x >= 0 && x <= mFirstPartX)
                            readerFragment.nextPage(false);
                        else if (x >= mThirdPartX && x <= mScreenWidth) {
                            readerFragment.nextPage(true);
                        }
                    }
                }
            }
        } else
            value = false;

        return value;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Every event of the double-tap gesture goes to the fragment together with the view
        // recorded by the touch listener; onDoubleTap itself does nothing.
        readerFragment.onDoubleTap(lastView, e);
        return true;
    }

    @Override
    public Loader<MangaAsyncLoader.WrapResult> onCreateLoader(int id, Bundle args) {
        // begin() here is matched by end() in onLoadFinished once a chapter has been found.
        loadingViewer.begin();
        return new MangaAsyncLoader(this, mApp, mangaId, null, chapterId);
    }

    @Override
    public void onLoadFinished(Loader<MangaAsyncLoader.WrapResult> loader, final MangaAsyncLoader.WrapResult data) {

        // A null chapter closes the screen with a message before the loading view is ended.
        if (data.chapter == null) {
            Toast.makeText(mApp.getApplicationContext(), "No unread chapters!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A failure while hiding the loading view is only printed and does not stop the chapter
        // from loading.
        try {
            loadingViewer.end();
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadManga(data.manga, data.chapter);
    }

    @Override
    public void onLoaderReset(Loader<MangaAsyncLoader.WrapResult> loader) {

    }

    /**
     * Chapter id for which the buttons were last shown; each chapterId gets the buttons at most
     * once.
     */
    long socialButtonsShowForChapterId;

    /**
     * Acts only when visibility actually changes. Showing needs mw7sync.isAuth() and a chapterId
     * not shown before; once the buttons are shown, a posted task hides them again after 5000 ms.
     */
    public void showSocialButtons(boolean value) {
        if (socialButtonsVisibility != value) {
            if (value) {
                if (!mApp.mw7sync.isAuth())
                    return;
                else if (socialButtonsShowForChapterId == chapterId)
                    return;

                socialButtonsShowForChapterId = chapterId;
            }

            socialButtonsVisibility = value;

            AppUtils.setVisibility(value ? View.VISIBLE : View.GONE, likeButton, commentButton);

            if (value) {
                ApplicationEx.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSocialButtons(false);
                    }
                }, 5000);
            }
        }
    }

    /**
     * Starts true so that the first hide call, from initActionBar, is not skipped.
     */
    boolean socialButtonsVisibility = true;

    @SuppressLint("NewApi")
    private void hideSystemUI() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        if (Build.VERSION.SDK_INT >= 11) {
            findViewById(R.id.watch_layout).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @SuppressLint("NewApi")
    private void showSystemUI() {
        if (Build.VERSION.SDK_INT >= 11) {
            // Keeps the same three layout flags as hideSystemUI, so content stays laid out under
            // the bars while they reappear and does not jump.
            findViewById(R.id.watch_layout).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @SuppressLint("NewApi")
    public static class WrapFunction11 {
        public static void wrapShowAsAction(MenuItem menuItem, int iconId) {
            menuItem.setIcon(iconId).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Starts this activity with a read URI built from the folder, link template, link, page index
     * and title, along with the anim_trasit flag.
     */
    public static void readChapterFromFolder(Activity activity, int pageIndex, String folderFull, String linkTemplate, String title, String link, boolean animTransit) {
        Log.d(TAG, "readChapterFromFolder");

        Uri uri = UriHelper.makeReadMangaUri(folderFull, linkTemplate, link, pageIndex, title);
        Intent ri = new Intent(Intent.ACTION_VIEW, uri);
        ri.putExtra("anim_trasit", animTransit);
        activity.startActivity(ri);
        startAnim(activity, ri);

    }

    public static final String ACTION_HIDE_BUTTONS = "hide_buttons";
    public static final String ACTION_SHOW_BUTTONS = "show_buttons";

    /**
     * Real ids, meaning neither equals Long.MAX_VALUE, go into a URI for the loader path;
     * otherwise both objects are parcelled as manga and chapter extras, the path onCreate takes
     * when the intent has no data.
     */
    public static void readThisChapter(Activity activity, MangaItem manga, ChapterItem chapter) {
        Intent ri;
        if (manga.id != Long.MAX_VALUE && chapter.id != Long.MAX_VALUE) {
            Uri uri = UriHelper.makeReadMangaUri(manga.id, chapter.id, chapter.title);
            ri = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            ri = new Intent(activity.getApplicationContext(), WatchActivity.class);
            ri.putExtra("manga", manga);
            ri.putExtra("chapter", chapter);
        }

        ri.putExtra("anim_trasit", true);
        activity.startActivity(ri);
        startAnim(activity, ri);
    }

    public static void readThisManga(Activity activity, MangaItem manga) {
        // Passes Long.MAX_VALUE as the chapter id, the same value onCreate uses when chapter_id is
        // missing, so the loader receives Long.MAX_VALUE for the chapter.
        Uri uri = UriHelper.makeReadMangaUri(manga.id, Long.MAX_VALUE, manga.Title);
        Intent ri = new Intent(Intent.ACTION_VIEW, uri);
        ri.putExtra("anim_trasit", true);
        activity.startActivity(ri);
        startAnim(activity, ri);
    }


    /**
     * A null manga or an empty pref_viewer parameter yields the global PrefReaderKind.
     */
    public static String getReaderKind(MangaItem manga) {
        if (manga == null)
            return PrefReaderKind;

        String kind = manga.params.getParam("pref_viewer");
        if (GlobalStringUtils.isEmpty(kind))
            kind = PrefReaderKind;

        return kind;
    }

    /**
     * Maps PrefScaleMode to its index in SCALE_MODE_VAL for entries 1 to 3; a match on entry 0, or
     * no match at all, returns 0.
     */
    public static int getFitPage() {
        if (PrefScaleMode.equals(PrefsStoreHelper.SCALE_MODE_VAL[1]))
            return 1;
        else if (PrefScaleMode.equals(PrefsStoreHelper.SCALE_MODE_VAL[2]))
            return 2;
        else if (PrefScaleMode.equals(PrefsStoreHelper.SCALE_MODE_VAL[3]))
            return 3;
        else
            return 0;
    }

}
