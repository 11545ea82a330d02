/*
 * Shows a fixed changelog under a title containing the app version, with a checkbox to turn the
 * changelog off and an OK button that closes the screen. Ticking or clearing the box updates the
 * public static flag and saves the same value to the default shared preferences under
 * "prefTurnOffHistoryChangeLog", so the choice persists across restarts. The changelog text is
 * built once in a static initializer.
 */
package org.belbero.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;

public class HistoryLogActivity extends FragmentActivity {

    /**
     * Public and static, so it is readable process-wide; it starts false when the class loads and
     * is changed here only by the checkbox listener.
     */
    public static boolean PrefTurnOffHistoryChangeLog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_log);

		TextView tvTitle = (TextView)findViewById(R.id.history_title);
		TextView tvText = (TextView)findViewById(R.id.history_text);
        CheckBox cbTurnOff = (CheckBox)findViewById(R.id.history_turn_off);
		Button cmdOk = (Button) findViewById(R.id.history_ok);
		
		// The title joins fixed text with the static ApplicationEx.VersionApp value.
		tvTitle.setText("Manga Watcher Version " + ApplicationEx.VersionApp);
		tvText.setText(sChangeLog);

		cbTurnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Copies isChecked so the flag always matches the box.
				PrefTurnOffHistoryChangeLog = isChecked;
				
				// apply stores the change asynchronously; any reader of this setting must use the
				// same key string written below.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = pref.edit();
		        editor.putBoolean("prefTurnOffHistoryChangeLog", PrefTurnOffHistoryChangeLog);
		        editor.apply();
			}
		});

		cmdOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Only closes the screen; the checkbox choice is already saved on every change, so
				// nothing is saved here.
				finish();
			}
		});
	}

	/**
	 * Filled once by the static block when the class is first loaded; entries run newest version
	 * first and are separated by blank lines.
	 */
	private static final String sChangeLog;
	static {
		// Plain text using "\n" line breaks and tab-indented sub-items, which the TextView
		// displays as is.
		sChangeLog  = 
				"  Version 1.0.6\n" +
						"- fixed bug with backup/restore;\n" +
						"- sharing with manga cover;\n" +
						"- open comicshelf.example links. From now you can copy link for any your manga and share it with your friends. This link can be opened in browser or android app;\n" +
						"- add spanish manga site MangaHere Español;\n" +
						"- bug fixes and improves...\n\n\n" +

				"  Version 1.0.5\n" +
						"- bug fixes and improves;\n" +
						"- fixed bug with ads;\n" +
						"- add option for manga \"Type of sorting\" nature (by title name & numbers), By date (Date added chapters), By numbers (Numbers in title);\n" +
						"- add search features like \"Naruto on mangafox\" or \"Bleach in english\" or \"en français\" etc;\n" +
						"- bug fixes and improves...\n\n\n" +

				"  Version 1.0.4\n" +
						"- I'M REALLY SORRY FOR LONG RELEASE!\n" +
						"\n" +
						"- Stable sync library, read, category and stats with http://comicshelf.example;\n" +
						"- Work with cloud storage: Dropbox, Yandex Disk, Google Drive. Also in the future you'll can read this manga directly from comicshelf.example;\n" +
						"- Supporting ZIP archives from cloud storage and SDCard;\n" +
						"- fix many bugs with vertical and horizontal reading;\n" +
						"- fix many bugs with dual page reading;\n" +
						"- fix sync problem for devices without Google Services. Just click Synchronize in main menu;\n" +
						"- many improves web version http://comicshelf.example;\n" +
						"- In this version I'm added advertising. No any ugly ads in UI only one page beetween chapters. Simple reader without ads.\n" +
						"- some redesign;\n" +
						"- allow add manga by url;\n" +
						"- fast and stable manga search;\n" +
						"- many many bug fixes and improves...\n\n\n" +

				"  Version 0.6.23\n" +
						"\n" +
						"- group selection of manga;\n" +
						"\t\t• remove selected mangas;\n" +
						"\t\t• change categories for selected mangas;\n" +
						"\t\t• change folder for selected mangas;\n" +
						"- fix problems with horizontal reader;\n" +
						"- fix problems with dual page reader;\n" +
						"- fix problems with downloading via 3G;\n" +
						"- add space manager (Profile);\n" +
						"- add recovery chapter from folder;\n" +
						"- add synchronization statistics;\n" +
						"- add synchronization achievements;\n" +
						"- improved synchronization categories;\n" +
						"- improved notifications;\n" +
						"- bug fixes;\n\n\n";

		}
	
}
