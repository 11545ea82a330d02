/*
 * Shows a grid of catalog sources and decides what a tap or long press on each one does. The list
 * is filled with four storage browsers, the registered parsers that pass the deleted, hidden,
 * adult and language filters, and one null "add extension" tile, then sorted by language index and
 * id. The public catalogsChanged flag gates each rebuild. The observer registered in onCreateView
 * sets that flag when the language preference, the adult preference or the extension timestamp
 * changes, and onDestroyView unregisters it. A browsed folder becomes a MangaItem that is opened
 * by an async task.
 */
package org.belbero.android.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.LoaderActivity;
import org.belbero.android.activity.MangaInfoActivity;
import org.belbero.android.activity.OpenMangaAsyncTask;
import org.belbero.android.adapters.CatalogAdapter;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.items.MangaItem;
import org.belbero.android.parser.AuthParser;
import org.belbero.android.parser.ExtensionParser;
import org.belbero.android.parser.ParserItems;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.DropboxParser;
import org.welvovan.mangawatchman.parser.GoogleDriveParser;
import org.welvovan.mangawatchman.parser.ParserSDCard;
import org.welvovan.mangawatchman.parser.YandexDiskParser;

public class CatalogsFragment extends Fragment {
    private static final String TAG="CatalogFragment";
    private ApplicationEx mApp;

    private CatalogAdapter catalogAdapter;
    private OpenMangaAsyncTask mOpenTask;

    private FragmentActivity mActivity;
    /**
     * Parser whose authorization was started from a tap; onResume passes it to browseManga once
     * and then clears it.
     */
    private ParserClass waitingAuth;
    /**
     * Shared by reference with the adapter, so grid positions index this list directly and one
     * entry is null.
     */
    private final ArrayList<ParserClass> parsers = new ArrayList<ParserClass>();
    /**
     * Starts true so the first makeCatalogListIfNeeded call builds the list.
     */
    public boolean catalogsChanged = true;

    /**
     * Snapshots of the preference values, compared in the observer to detect changes since the
     * last rebuild.
     */
    private String lastLanguages = PrefsStoreHelper.PrefUsingLanguages;
    private boolean lastShowAdultContent = PrefsStoreHelper.PrefShowAdultContent;
    private long lastParserAdded = ParserItems.LastExtentionAdded;
    private DataSetObserver parserObserver;

    public CatalogsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mActivity = getActivity();
        mApp = (ApplicationEx)mActivity.getApplication();
        View mContentView = inflater.inflate(R.layout.catalogs_fragm, null);
        assert mContentView != null;

        mContentView.setDrawingCacheEnabled(false);

        parserObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                // A change in the adult setting or the language list updates both snapshots and
                // forces a rebuild.
                if(lastShowAdultContent != PrefsStoreHelper.PrefShowAdultContent || !lastLanguages.equals(PrefsStoreHelper.PrefUsingLanguages) || (lastLanguages != null && !lastLanguages.equals(PrefsStoreHelper.PrefUsingLanguages))) {
                    lastLanguages = PrefsStoreHelper.PrefUsingLanguages;
                    lastShowAdultContent = PrefsStoreHelper.PrefShowAdultContent;
                    catalogsChanged = true;
                    makeCatalogListIfNeeded();
                }

                // The extension timestamp snapshot is taken only after the rebuild.
                if(lastParserAdded != ParserItems.LastExtentionAdded) {
                    catalogsChanged = true;
                    makeCatalogListIfNeeded();
                    lastParserAdded = ParserItems.LastExtentionAdded;
                }
            }
        };
        // Paired with the unregister call in onDestroyView, so the observer lives only as long as
        // this view.
        mApp.globalData.parserDataSetObservable.registerObserver(parserObserver);

        mActivity = getActivity();
        mApp = (ApplicationEx)mActivity.getApplication();
        // The adapter holds the same list, so refilling parsers and notifying the adapter
        // refreshes the grid.
        catalogAdapter = new CatalogAdapter(mActivity, parsers);

        final GridView listCatalogs = (GridView) mContentView.findViewById(android.R.id.list);
        listCatalogs.setAdapter(catalogAdapter);

        listCatalogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null entry is the extension tile, which opens the add-extension dialog instead
                // of a catalog.
                final ParserClass parser = parsers.get(position);

                if(parser == null) {
                    AddExtensionFragment.showDialog(getActivity());
                    return;
                }

                if(parser instanceof ContentBrowser) {
                    if(parser instanceof AuthParser) {
                        AuthParser authParser = (AuthParser)parser;
                        // When not logged in, authorization is started and the parser is
                        // remembered, so browsing continues from onResume when the user comes
                        // back.
                        if(!authParser.isLogIn()) {
                            authParser.startAuthorization(getActivity());
                            waitingAuth = parser;
                            return;
                        }
                    }

                    browseManga(parser);
                } else {
                    // Catalogs that cannot browse content are opened as sites by their parserId.
                    LoaderActivity.openSite(mActivity, parser.parserId);
                }
            }
        });
        listCatalogs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a logged-in AuthParser or an ExtensionParser consumes the long press.
                boolean handled = false;

                final ParserClass parser = parsers.get(position);

                if (parser != null) {
                    if(parser instanceof AuthParser) {
                        final AuthParser authParser = (AuthParser)parser;
                        if(authParser.isLogIn()) {
                            AppUtils.showYesNoDialog(getActivity(), mApp.getString(R.string.dlg_title_logout), mApp.getString(R.string.dlg_text_logout) + " " + parser.title, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    authParser.logOut();
                                    // Redraws the grid after logout.
                                    catalogAdapter.notifyDataSetChanged();
                                }
                            }, null);
                            handled = true;
                        }
                    } else if(parser instanceof ExtensionParser) {

                        AppUtils.showYesNoDialog(
                                getActivity(),
                                mActivity.getString(R.string.dlg_title_delete_site),
                                mActivity.getString(R.string.dlg_text_delete_site),
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mApp.Parsers.removeParser(parser);
                                        catalogsChanged = true;
                                        // Removal changes the parser set, so the flag is forced on
                                        // before the rebuild.
                                        makeCatalogListIfNeeded();
                                    }
                                },
                                null);
                        handled = true;
                    }
                }

                return handled;
            }
        });

        // Column count comes from resources, so it can differ by screen configuration.
        catalogAdapter.collumns = mApp.getResources().getInteger(R.integer.catalogs_columns);

        // Changes made while this view was gone reached no observer.
        parserObserver.onChanged();
        // If the observer did not rebuild, this still builds the list when the flag is true, as on
        // the first creation.
        makeCatalogListIfNeeded();
        return mContentView;
    }

    private void browseManga(final ParserClass parser) {
        ContentBrowser contentBrowser = (ContentBrowser)parser;
        // Only openManga acts; picking a single file or cancelling does nothing here.
        OpenDialog.openManga(getActivity(), contentBrowser, parser.parserId, new OpenDialog.OnOpenResultListener() {

            @Override
            public void openFile(WrapFile file) {
            }

            @Override
            public void cancel() {

            }

            @Override
            public void openManga(long parserId, WrapDir dir) {
                // The callback returns only an id, so the parser is looked up again; an unknown id
                // shows a toast and stops.
                ParserClass parser = mApp.Parsers.getParserByLocalId(parserId);
                if(parser == null) {
                    Toast.makeText(mApp.getApplicationContext(), "Unknown problem!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only one open runs at a time; a running task makes a second request just show a
                // toast.
                if(mOpenTask != null && mOpenTask.getStatus() == AsyncTaskEx.Status.RUNNING) {
                    Toast.makeText(mApp.getApplicationContext(), R.string.toast_proccess_open_started, Toast.LENGTH_SHORT).show();
                } else {
                    // The item takes the folder name as its title, the folder link as its manga
                    // link and a file-name-safe form of the title as Uniq; its storage directory
                    // is set before it is added.
                    MangaItem mangaItem = new MangaItem();
                    mangaItem.parserId = parserId;
                    mangaItem.Title = dir.dir.getName();
                    mangaItem.setMangaLink(dir.dir.getFileLink());
                    mangaItem.Uniq = GlobalFilesUtils.createValidFileName(mangaItem.Title);
                    mApp.storageHelper.setMangaDir(parser, mangaItem, true);
                    mOpenTask = LoaderActivity.addManga(getActivity(), mangaItem, new OpenMangaAsyncTask.OnOpenProcessListener() {
                        // Set to null on dismiss, so onFinnish does not dismiss a dialog that is
                        // already gone.
                        ProgressDialog progressDialog;
                        @Override
                        public void onStart() {
                            progressDialog = AppUtils.progressDialog(getActivity(), getString(R.string.process_loading), new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    progressDialog = null;
                                }
                            });
                        }
                        @Override
                        public void onFinnish(MangaItem manga, String cover) {
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // A null manga opens no info screen.
                            if(manga != null) {
                                MangaInfoActivity.startInfoActivity(mActivity, manga, cover, 0);
                            }
                        }
                    });

                }
            }
        });
    }

    private void makeCatalogListIfNeeded() {

        // The list is rebuilt only while the catalogsChanged flag is set. The flag is
        // cleared before the rebuild, so calls made with it unset leave the list as it is.
        if (catalogsChanged) {
            catalogsChanged = false;
            parsers.clear();

            // The four storage browsers are added whatever the filters, and the loop below skips
            // their ids so each appears once.
            parsers.add(mApp.sdcardParser);
            parsers.add(mApp.dropboxParser);
            parsers.add(mApp.yandexDiskParser);
            parsers.add(mApp.googleDriveParser);

            // The language filter is a substring test in lower case on both sides. For
            // example, a preference of "EN,RU" becomes "en,ru" and accepts a catalog whose
            // language is "RU". An empty preference accepts every language.
            String langs = PrefsStoreHelper.PrefUsingLanguages.toLowerCase();

            for(ParserClass item : mApp.Parsers) {
                if(item.deleted) continue;
                // Hidden catalogs are listed only when the application or that item is unlocked.
                if (!ApplicationEx.unlocked && item.isHidden && !item.unlocked) continue;

                // these catalogs are never listed
                if (item.parserId == ParserSDCard.ID || item.parserId == DropboxParser.ID || item.parserId == GoogleDriveParser.ID || item.parserId == YandexDiskParser.ID) continue;
                if (!PrefsStoreHelper.PrefShowAdultContent && item.isAdultContent) continue;
                if (GlobalStringUtils.isEmpty(PrefsStoreHelper.PrefUsingLanguages) || langs.contains(item.getLanguage().toLowerCase())) {
                    parsers.add(item);
                }
            }

            // null entry is the "add extension" tile
            parsers.add(null);

            // Null gets index 100 and an empty language gets -1; other languages use getLangIndex
            // of the upper-case code. Equal indexes between two real catalogs fall back to
            // parserId, so ids 7 and 3 with the same language sort as 3, then 7.
            Collections.sort(parsers, new Comparator<ParserClass>() {

                @Override
                public int compare(ParserClass first, ParserClass second) {
                    int res = 100;
                    String lang;
                    Integer index1 = 100;
                    Integer index2 = 100;
                    if(first != null) {
                        lang = first.getLanguage();
                        if(GlobalStringUtils.isEmpty(lang)) {
                            index1 = -1;
                        } else {
                            index1 = ParserClass.getLangIndex(lang.toUpperCase());
                        }
                    }
                    if(second != null) {
                        lang = second.getLanguage();
                        if(GlobalStringUtils.isEmpty(lang)) {
                            index2 = -1;
                        } else {
                            index2 = ParserClass.getLangIndex(lang.toUpperCase());
                        }
                    }
                    res = index1.compareTo(index2);
                    if(res == 0 && first != null && second != null) {
                        res = Long.valueOf(first.parserId).compareTo(second.parserId);
                    }

                    return res;
                }
            });

            // Tells the grid that the shared list was replaced in place.
            catalogAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds here if the flag was set while the fragment was paused.
        makeCatalogListIfNeeded();
        if(waitingAuth != null) {
            browseManga(waitingAuth);
        }
        // Cleared so the pending browse runs once only.
        waitingAuth = null;
        // Redraws tiles, since login state may have changed outside this screen.
        catalogAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // The null check and reset keep the observer from being unregistered twice; onCreateView
        // makes a new one.
        if(parserObserver != null) {
            mApp.globalData.parserDataSetObservable.unregisterObserver(parserObserver);
            parserObserver = null;
        }
        super.onDestroyView();
    }

}
