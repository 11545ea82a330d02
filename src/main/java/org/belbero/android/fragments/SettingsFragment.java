/*
 * Builds the settings screen from R.xml.preference and wires listeners that push each change into
 * static fields of other classes (WatchActivity, PrefsStoreHelper, MangaShelveAdapter) and into
 * stored preferences. onCreate loads the screen and its editor before initPrefs runs, since
 * initPrefs and the dialogs use both; onResume calls initPrefs again, re-attaching every listener.
 * Sync sign-in either signs out through app.authSync or opens AccountActivity for a result, which
 * onActivityResult picks up under AUTH_DIALOG_CODE. The adult-content checkboxes are gated by a
 * password stored under "prefAdultPassword", and two multi-choice dialogs save the language and
 * navigation sets on every tap.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.AccountActivity;
import org.belbero.android.activity.HelloActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.adapters.MangaShelveAdapter;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.service.SyncService;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.ShareUtils;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Request code passed to AccountActivity.startForResult and matched in onActivityResult to
     * refresh the sign-in checkbox.
     */
    private static final int AUTH_DIALOG_CODE = 4864;
    public static final String TAG = "SettingsFragment";
    /**
     * Matched by index with the items of R.array.using_languages: the dialog's item position is
     * used directly as an index into this array, so both must list languages in the same order.
     */
    public static final String[] USING_LANGUAGES=new String[]{"EN","RU","FR","GER","SPA","IT","POR","ARA","TUR","IND","VIE","HUN"};
    private PreferenceScreen prefScreen;
    private ApplicationEx app;
    private SharedPreferences.Editor prefEditor;
    private CheckBoxPreference prefToggleTapping;
    private CheckBoxPreference prefSyncSignIn;
    private Activity activity;
    /**
     * Lets anonymous listeners pass the fragment to AccountActivity.startForResult, where a bare
     * this would be the listener.
     */
    private Fragment fragment = this;
    /**
     * Set in initPrefs and read by updatePrefs, so initPrefs must run before updatePrefs.
     */
    Preference scaleModePref;
    Preference readDirPref;
    Preference useNavsPref;
    Preference toggleTapPref;
    Preference zoomCtrlsPref;
    /**
     * Posted 100 ms after a reader-kind change, so updatePrefs runs later on the handler rather
     * than inside the change callback, after the listener has returned true.
     */
    Runnable updatePrefsPost = new Runnable() {
        @Override
        public void run() {
            updatePrefs();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        app    = (ApplicationEx)activity.getApplication();

        // The screen must be inflated before getPreferenceScreen; its editor is kept for
        // setAdultPassword and showNavsDialog.
        addPreferencesFromResource(R.xml.preference);
        prefScreen = getPreferenceScreen();
        prefEditor = prefScreen.getEditor();

        initPrefs();
    }

    /**
     * Kept across clicks so a library sync is not started while a previous one is still running.
     */
    private HelloPreferencesFragment.SyncTask syncTask;

    private void initPrefs() {
        // These two lookups are null-checked so a missing entry is skipped; the later lookups are
        // not, and need their keys to exist in R.xml.preference.
        PreferenceScreen prefContact = (PreferenceScreen)prefScreen.findPreference("prefContact");
        if(prefContact!=null)
            prefContact.setIntent(ShareUtils.GetIntentForEmail(new String[]{getString(R.string.email_contact)}, "", ""));
        PreferenceScreen prefFeedBack = (PreferenceScreen)prefScreen.findPreference("prefFeedBack");
        if(prefFeedBack!=null)
            prefFeedBack.setIntent(ShareUtils.GetIntentForEmail(new String[]{getString(R.string.email_feed_back)}, "Feed back", "Version="+ ApplicationEx.VersionApp));

        Preference prefVer = prefScreen.findPreference("prefVersion");
        prefVer.setSummary("BelbeRo "+ApplicationEx.VersionApp);

        Preference prefWelcome = prefScreen.findPreference("prefWelcome");
        prefWelcome.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().startActivity(new Intent(getActivity().getApplicationContext(), HelloActivity.class));
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs after the activity is started.
                return false;
            }
        });

        Preference prefLangs = prefScreen.findPreference("prefUsingLanguages");
        prefLangs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showUsingLangsDialog(getActivity(), prefEditor);
                return true;
            }
        });


        Preference prefNavigations = prefScreen.findPreference("prefUsingNavigations");
        this.useNavsPref = prefNavigations;
        prefNavigations.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showNavsDialog();
                return true;
            }
        });


        prefToggleTapping = (CheckBoxPreference)prefScreen.findPreference("prefToggleTapMode");
        prefSyncSignIn = (CheckBoxPreference)prefScreen.findPreference("prefSyncSignIn");
        final CheckBoxPreference prefAllowMangasSync = (CheckBoxPreference)prefScreen.findPreference("prefAllowMangasSync");
        final CheckBoxPreference prefAllowReadedSync = (CheckBoxPreference)prefScreen.findPreference("prefAllowReadedSync");

        // Initial checked state comes from app.mw7sync, while the change listener below decides by
        // app.authSync.
        prefSyncSignIn.setChecked(app.mw7sync.isAuth());
        prefSyncSignIn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Signed in: sign out, keeping the checkbox disabled until onEndSync, then reload
                // items, uncheck both sync options and broadcast the account change. Not signed
                // in: disable and open AccountActivity; onResume re-enables it and
                // onActivityResult resets the checked state.
                if(app.authSync.isAuth()){
                    app.authSync.makeSignOut(new AsyncHelper.OnSyncProcessListener() {
                        @Override
                        public void onStartSync() {
                            prefSyncSignIn.setEnabled(false);
                        }

                        @Override
                        public void onProgressSync(Object progress) {

                        }

                        @Override
                        public void onEndSync(boolean result, long dateLong) {
                            prefSyncSignIn.setEnabled(true);
                            app.globalData.loadItems();
                            prefAllowMangasSync.setChecked(false);
                            prefAllowReadedSync.setChecked(false);
                            activity.sendBroadcast(new Intent(SlideMenuFragment.ACCOUNT_CHANGED));
                        }
                    });
                } else {
                    prefSyncSignIn.setEnabled(false);
                    AccountActivity.startForResult(fragment, AUTH_DIALOG_CODE);
                }

                // Always accepts the toggle so the box flips at once; the real auth state is
                // written back after the account screen returns.
                return true;
            }
        });


        prefAllowMangasSync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Clears the stored max dates to -1 on every change, on or off, before deciding
                // whether to offer a sync.
                app.mw7sync.setMaxCategoryDateLong(-1);
                app.mw7sync.setMaxLinkCategoryDateLong(-1);
                app.mw7sync.setMaxMangaDateLong(-1);


                if(newValue instanceof Boolean && (boolean)newValue){
                    AppUtils.showYesNoDialog(activity, getString(R.string.dlg_title_sync_library), getString(R.string.dlg_text_sync_library),
                            null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts a new task only if none exists or the last one is not
                                    // RUNNING. From HONEYCOMB on it uses the thread pool so it can
                                    // run alongside other AsyncTasks; older systems fall back to
                                    // execute.
                                    if(syncTask == null || syncTask.getStatus()!= AsyncTask.Status.RUNNING){
                                        syncTask = new HelloPreferencesFragment.SyncTask(getActivity(),null);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } else {
                                            syncTask.execute();
                                        }
                                    }
                                }
                            }, null);
                }
                return true;
            }
        });

        prefAllowReadedSync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same reset as above for the read-history date, done before a sync may start.
                app.mw7sync.setMaxReadedDateLong(-1);

                if(newValue instanceof Boolean && (boolean)newValue){
                    SyncService.startSyncReaded(app);
                }
                return true;
            }
        });

        final CheckBoxPreference prefAdultContentPassword = (CheckBoxPreference)prefScreen.findPreference("prefAdultContentSecret");
        prefAdultContentPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returns false, so the checkbox never changes itself; only the dialog
                    // callbacks set it. Enabling needs a non-blank password: "  " trims to length
                    // 0 and leaves the box unchecked, as does cancel. Disabling needs the exact
                    // current password; a match stores "" and unchecks, a mismatch or cancel keeps
                    // it checked.
                    if((Boolean)newValue){
                        AppUtils.showSetPassword(activity, getString(R.string.pref_adult_content_secret),
                                getString(R.string.enter_new_password), new AppUtils.OnTextInputListener() {
                                    @Override
                                    public void onSetText(String value) {
                                        if(value.trim().length()>0) {
                                            setAdultPassword(value);
                                            prefAdultContentPassword.setChecked(true);
                                        } else
                                            prefAdultContentPassword.setChecked(false);
                                    }

                                    @Override
                                    public void onCancel() {
                                        prefAdultContentPassword.setChecked(false);
                                    }
                                });
                    } else {
                        AppUtils.showSetPassword(activity, getString(R.string.pref_adult_content_secret),
                                getString(R.string.enter_current_password), new AppUtils.OnTextInputListener() {
                                    @Override
                                    public void onSetText(String value) {
                                        String current = getAdultPassword();
                                        if (value.equals(current)) {
                                            setAdultPassword("");
                                            prefAdultContentPassword.setChecked(false);
                                        } else
                                            prefAdultContentPassword.setChecked(true);
                                    }

                                    @Override
                                    public void onCancel() {
                                        prefAdultContentPassword.setChecked(true);
                                    }
                                });
                    }
                return false;
            }
        });

        final CheckBoxPreference prefShowAdultContent = (CheckBoxPreference) prefScreen.findPreference("prefShowAdultContent");
        prefShowAdultContent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only turning on while a password is set asks for it; the listener returns false
                // and the callback checks the box only on an exact match. Turning off, or any
                // change with no password set, applies directly and returns true.
                if ((Boolean) newValue && prefAdultContentPassword.isChecked()) {
                    AppUtils.showSetPassword(activity, getString(R.string.pref_show_adult_content),
                            getString(R.string.enter_current_password), new AppUtils.OnTextInputListener() {
                                @Override
                                public void onSetText(String value) {
                                    String current = getAdultPassword();

                                    boolean allow = value.equals(current);
                                    prefShowAdultContent.setChecked(allow);
                                    if(allow)
                                        setShowAdultContent(true);
                                }

                                @Override
                                public void onCancel() {
                                    prefShowAdultContent.setChecked(false);
                                }
                            });

                    return false;
                } else {
                    setShowAdultContent((Boolean) newValue);
                }
                return true;
            }
        });

        CheckBoxPreference prefLibraryClassic = (CheckBoxPreference)prefScreen.findPreference("prefLibraryClassic");
        prefLibraryClassic.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Updates the shelf adapter's static flag first, then broadcasts so listeners
                // rebuild the library view.
                MangaShelveAdapter.PrefLibraryClassic = (boolean)newValue;
                app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
                return true;
            }
        });

        toggleTapPref = prefScreen.findPreference("prefToggleTapMode");
        zoomCtrlsPref = prefScreen.findPreference("prefZoomCtrls");

        scaleModePref = prefScreen.findPreference("prefScaleMode");

        readDirPref = prefScreen.findPreference("prefReadingDirection");
        Preference readerType = prefScreen.findPreference("prefReaderKind");
        readerType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ApplicationEx.handler.postDelayed(updatePrefsPost, 100);

                return true;
            }
        });
        updatePrefs();
    }

    /**
     * Besides setting the static flag, marks manga data for reload and notifies parser observers
     * so lists refresh.
     */
    private void setShowAdultContent(Boolean newValue) {
        PrefsStoreHelper.PrefShowAdultContent = newValue;
        app.globalData.setMangaReload();
        app.globalData.parserDataSetObservable.notifyChanged();
    }

    void updatePrefs()
    {
        // Navigation, tap-toggle and zoom options stay enabled only for the "simple" or
        // "pagination" reader kinds; any other value, such as "webtoon", disables all three.
        boolean enabled = WatchActivity.PrefReaderKind.equals("simple") || WatchActivity.PrefReaderKind.equals("pagination");
        useNavsPref.setEnabled(enabled);
        toggleTapPref.setEnabled(enabled);
        zoomCtrlsPref.setEnabled(enabled);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the disabling done before AccountActivity was opened, since this runs again when
        // the user returns.
        prefSyncSignIn.setEnabled(true);
        initPrefs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AUTH_DIALOG_CODE:
                // Re-reads auth state whatever the resultCode, so a cancelled sign-in leaves the
                // box unchecked even though the listener accepted the toggle.
                prefSyncSignIn.setChecked(app.mw7sync.isAuth());
                break;
        }
    }

    /**
     * Reads from the default shared preferences and returns an empty string when nothing is
     * stored, so entering an empty value then counts as a match.
     */
    public String getAdultPassword(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getString("prefAdultPassword","");
    }

    public void setAdultPassword(String value){
        prefEditor.putString("prefAdultPassword", value);
        // commit writes synchronously, so the new password is stored before the checkbox is
        // updated.
        prefEditor.commit();
    }

    /**
     * Static so other activities can show it with their own editor. Initial checks: an empty
     * PrefUsingLanguages checks every language, otherwise a language is checked when its code
     * appears in the string, so "EN,FR" checks EN and FR.
     */
    public static void showUsingLangsDialog(Activity activity, final SharedPreferences.Editor editor) {
        final ApplicationEx app = (ApplicationEx)activity.getApplication();
        final boolean[] langs = new boolean[USING_LANGUAGES.length];

        String s = "";
        // s is built only for the log line below.
        for(int i=0; i<langs.length; i++){
            langs[i] = GlobalStringUtils.isEmpty(PrefsStoreHelper.PrefUsingLanguages) || PrefsStoreHelper.PrefUsingLanguages.contains(USING_LANGUAGES[i]);
            if(langs[i])
                s += USING_LANGUAGES[i]+",";
        }
        final boolean[] langs_arr = langs;
        Log.i(TAG,"USING_LANG="+s);

        AlertDialog dlg = new AlertDialog.Builder(activity).setMultiChoiceItems(R.array.using_languages, langs_arr,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                        langs_arr[whichButton] = isChecked;
                        Log.i(TAG,"USING_LANG="+whichButton);

                        // Rebuilds the comma-joined list from the whole array on each tap;
                        // checking only EN and RU gives "EN,RU". Unchecking everything stores "",
                        // which the next opening reads as all languages checked.
                        PrefsStoreHelper.PrefUsingLanguages = "";
                        int i = 0;
                        for(boolean lang : langs_arr) {
                            if (lang) {
                                if (GlobalStringUtils.isNotEmpty(PrefsStoreHelper.PrefUsingLanguages))
                                    PrefsStoreHelper.PrefUsingLanguages += ",";

                                PrefsStoreHelper.PrefUsingLanguages += USING_LANGUAGES[i];
                            }
                            i++;
                        }
                        editor.putString("prefUsingLanguages", PrefsStoreHelper.PrefUsingLanguages);
                        editor.commit();

                        // Saved at once and observers are notified, so the close button needs no
                        // handler of its own.
                        app.globalData.parserDataSetObservable.notifyChanged();
                    }
                }).setPositiveButton(R.string.close_caption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();

        dlg.show();
    }

    public void showNavsDialog() {
        // Five slots in the fixed order of R.array.using_navigations_simple; the write-back below
        // must keep the same order.
        final boolean[] navigs = new boolean[5];
        int i = 0;
        navigs[i++] = WatchActivity.PrefUseTapping;
        navigs[i++] = WatchActivity.PrefUseFlipping;
        navigs[i++] = WatchActivity.PrefUseVolumeButtons;
        navigs[i++] = WatchActivity.PrefUseTrackPad;
        navigs[i++] = WatchActivity.PrefUseArrowsButtons;

        final boolean[] navigsArr = navigs;
        AlertDialog dlg = new AlertDialog.Builder(activity).setMultiChoiceItems(R.array.using_navigations_simple, navigsArr,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                        navigsArr[whichButton] = isChecked;
                        Log.i(TAG,"USING_NAVG="+whichButton);

                        int i = 0;
                        // Copies every slot back in the same order, not only the tapped one, so
                        // the statics always match the dialog.
                        WatchActivity.PrefUseTapping = navigsArr[i++];
                        WatchActivity.PrefUseFlipping = navigsArr[i++];
                        WatchActivity.PrefUseVolumeButtons = navigsArr[i++];
                        WatchActivity.PrefUseTrackPad = navigsArr[i++];
                        WatchActivity.PrefUseArrowsButtons = navigsArr[i++];

                        // Enables the tap-toggle option only while tapping is on; updatePrefs also
                        // sets its enabled state, and whichever runs last wins.
                        prefToggleTapping.setEnabled(WatchActivity.PrefUseTapping);


                        // The tapping flag is stored under the key "prefInvisibleArrows", not a
                        // tapping-named key.
                        prefEditor.putBoolean("prefInvisibleArrows",  WatchActivity.PrefUseTapping);
                        prefEditor.putBoolean("prefUseFlipping",  WatchActivity.PrefUseFlipping);
                        prefEditor.putBoolean("prefUseVolumeButtons",  WatchActivity.PrefUseVolumeButtons);
                        prefEditor.putBoolean("prefUseTrackPad",  WatchActivity.PrefUseTrackPad);
                        prefEditor.putBoolean("prefUseArrowsButtons",  WatchActivity.PrefUseArrowsButtons);
                        prefEditor.commit();
                    }
                }).setPositiveButton(R.string.close_caption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();

        dlg.show();
    }


}
