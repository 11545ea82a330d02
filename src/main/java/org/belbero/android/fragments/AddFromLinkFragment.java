/*
 * Shows a dialog where the user pastes a manga link and either opens it at once or resolves it in
 * the background into a manga to add. onCreateView builds the view, fills a collapsible WebView
 * with the supported-sites HTML asset and routes the add button to tryParseUrl. tryParseUrl
 * normalises the link; a manga-page link starts MangaInfoActivity, and any other link runs an
 * AsyncTask that checks the library, the site parsers, the cloud and then the matching parsers in
 * that order. A modal progress dialog stays up from onPreExecute until the result is handled on
 * the UI thread.
 */
package org.belbero.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.LoaderActivity;
import org.belbero.android.activity.MangaInfoActivity;
import org.belbero.android.activity.OpenMangaAsyncTask;
import org.belbero.android.cloud.SyncHelper;
import org.belbero.android.helpers.ThemeHelper;
import org.belbero.android.items.MangaItem;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.HashHelper;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * Dialog that takes a pasted link. A belbero.org manga page opens straight away; any other
 * link is resolved in the background against the library, the parsers, the cloud and finally by
 * parsing the site.
 */
@SuppressLint("ValidFragment")
public class AddFromLinkFragment extends DialogFragment{

    /**
     * Used with find(), so the match may start anywhere, but the '$' ties it to the end: the link
     * must end with this host, "/manga/" and a slug of lowercase letters, digits or commas. A
     * trailing slash or a query string makes it fail. Links are lowercased before matching, so
     * uppercase never needs handling.
     */
    public static final Pattern belbeRoUrlPattern = Pattern.compile("mangawatcher.org\\/manga\\/[a-z,0-9]*$");
    /**
     * Set in onCreateView and later read by the background task, so tryParseUrl must not run
     * before the view is created.
     */
    ApplicationEx app;
    private EditText urlEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        app = (ApplicationEx) getActivity().getApplication();
        ThemeHelper.setTheme(this, inflater);
        getDialog().setTitle(R.string.add_from_link);

        // Inflated with no parent because the dialog fragment attaches the returned view itself.
        View contentView = inflater.inflate(R.layout.add_from_link, null);
        assert contentView != null;

        final WebView sitesText = (WebView) contentView.findViewById(R.id.supported_sites);
        final Button showAllButton = (Button) contentView.findViewById(R.id.show_all);

        // Toggles the supported-sites list and swaps the button label to match its current
        // visibility.
        showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sitesText.getVisibility() == View.VISIBLE) {
                    sitesText.setVisibility(View.GONE);
                    showAllButton.setText(R.string.show_all);
                } else {
                    sitesText.setVisibility(View.VISIBLE);
                    showAllButton.setText(R.string.hide);
                }
            }
        });

        // A null result, such as a missing asset, leaves the WebView empty rather than failing.
        StringBuilder str = AppUtils.getStringFromAssets(getActivity(), "supporting_sites.html");
        if (str != null) {
            sitesText.loadData(str.toString(), "text/html", "UTF-8");
        }

        urlEdit = (EditText) contentView.findViewById(R.id.edit_link);
        Button okButton = (Button) contentView.findViewById(R.id.button_add);
        Button cancelButton = (Button) contentView.findViewById(R.id.button_cancel);

        okButton.setText("Test");
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tryParseUrl(AppUtils.getEditText(urlEdit));
            }});

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }});

        return contentView;
    }

    void tryParseUrl(String s) {
        // Lowercasing here means every later comparison and the hash are computed on the lowercase
        // form; s must not be null.
        final String link = s.toLowerCase().trim();
        final Activity activity = getActivity();
        // Captured on the UI thread so the background code can show toasts without calling
        // getActivity() again.
        final Context appContext = activity.getApplicationContext();

        if (belbeRoUrlPattern.matcher(link).find()) {
            Intent intent = new Intent(appContext, MangaInfoActivity.class);
            intent.setData(Uri.parse(link));
            activity.startActivity(intent);
            dismiss();

        } else {
            // Returns the manga to add, or null when the link was already handled (existing manga,
            // unlocked site) or has no known parser.
            AsyncTask<Void,Void,MangaItem> task = new AsyncTask<Void, Void, MangaItem> () {

                ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(getActivity());
                    // Not cancelable by the user, so it closes only through dismissProgressDialog.
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getActivity().getString(R.string.process_loading));
                    progressDialog.show();
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            progressDialog = null;
                        }
                    });
                    // Clearing the reference on dismiss keeps dismissProgressDialog from
                    // dismissing the same dialog twice.
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            progressDialog = null;
                        }
                    });
                }

                String getText(String s) {
                    return s == null ? "" : s.toLowerCase()
                            .replace("http:", "")
                            .replace("https:", "")
                            .replace("/", "");
                }

                boolean isEquals(String s1, String s2) {
                    return getText(s1).equalsIgnoreCase(getText(s2));
                }

                @Override
                protected MangaItem doInBackground(Void... params) {
                    //first test - local manga

                    String mhash = HashHelper.getMHash2(link);
                    // The library lookup uses the link's hash; a hit shows the "already exists"
                    // toast and returns null, so nothing is added.
                    if (app.globalData.getMangaByMHash(mhash) == null) {

                        for (int i=0; i<app.Parsers.size(); i++) {
                            final ParserClass p = app.Parsers.get(i);
                            // The title is compared raw, while host and public catalog go through
                            // getText. A match unlocks that site and opens it instead of adding a
                            // manga.
                            if (p.title.equalsIgnoreCase(link)  ||
                                isEquals(p.host, link) ||
                                isEquals(p.getPublicCatalog(), link)) {
                                    app.unlockSite(p);
                                    // doInBackground runs on a worker thread, so opening the site
                                    // and the toast are posted to the UI thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            LoaderActivity.openSite(activity, p.parserId);
                                            Toast.makeText(appContext, R.string.toast_site_unlocked, Toast.LENGTH_LONG).show();
                                        }});
                                    return null;
                            }
                        }

                        // The cloud lookup uses the same hash. A cloud manga whose parser id is
                        // unknown locally yields null, and the task ends without adding it.
                        MangaItem manga = SyncHelper.getMangaCompleteFromCloudByMHash(app, mhash);
                        if (manga != null) {
                            //found in cloud manga
                            ParserClass parser = app.Parsers.getParserByLocalId(manga.parserId);
                            if (parser == null) return null;
                            app.storageHelper.setMangaDir(parser, manga, true);
                            return manga;
                        }

                        manga = new MangaItem();
                        manga.setMangaLink(link);

                        String site = GlobalLinksUtils.getSiteNameFixed(link);

                        // The first parser whose host contains the site name and whose
                        // getMangaComplete succeeds wins. If none succeeds, the bare item is still
                        // returned with the link and the parserId of the last matching parser, so
                        // onPostExecute still passes it to addManga.
                        for (ParserClass parser : app.Parsers) {
                            if (parser.host.contains(site)) {
                                manga.parserId = parser.parserId;
                                if (parser.getMangaComplete(manga, null)) {
                                    app.storageHelper.setMangaDir(parser, manga, true);
                                    return manga;
                                }
                            }
                        }

                        return manga;
                    }
                    else {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(appContext, R.string.toast_manga_exist, Toast.LENGTH_LONG).show();
                            }});
                        return null;
                    }

                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    dismissProgressDialog();
                }

                @Override
                protected void onPostExecute(MangaItem result) {
                    super.onPostExecute(result);
                    if (result == null) dismissProgressDialog();
                    else LoaderActivity.addManga(getActivity(), result, new OpenMangaAsyncTask.OnOpenProcessListener() {
                        @Override
                        public void onStart() {}
                        @Override
                        public void onFinnish(MangaItem result, String cover) {
                            dismissProgressDialog();
                            if (result != null)
                                MangaInfoActivity.startInfoActivity(getActivity(), result, cover, 0);
                        }});
                }

                // Safe to call more than once: the reference is cleared after the first dismiss.
                void dismissProgressDialog() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            };

            // From API 11 on, plain execute() runs tasks one at a time, so the thread pool is
            // named explicitly. This keeps the lookup from waiting behind other AsyncTasks.
            if (Build.VERSION.SDK_INT < 11)
                task.execute();
            else
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Uses the class name as the fragment tag.
     */
    public static void show(FragmentActivity activity) {
        DialogFragment newFragment = new AddFromLinkFragment();
        newFragment.show(activity.getSupportFragmentManager(), AddFromLinkFragment.class.getName());
    }
}
