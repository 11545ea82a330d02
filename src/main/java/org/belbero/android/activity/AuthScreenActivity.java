/*
 * Receives the redirect URI that ends an authorization flow for one of three storage parsers held
 * by the application, picking the parser by the URI scheme. onResume shows which service is being
 * authorized. A background task then hands the full URI string to that parser's setAuthResult and
 * asks isAuth; on success the screen stays briefly and then finishes itself.
 */
package org.belbero.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.welvovan.android.bitmap.AsyncTaskEx;

public class AuthScreenActivity extends SecondActivity {
	public static final String KEY_AUTH_PARSER = "parser_id";

	long parserId;
	TextView content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parserId = getIntent().getLongExtra(KEY_AUTH_PARSER, 0);

		content = new TextView(this);
		setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		content.setGravity(Gravity.CENTER);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		final Uri uri = intent.getData();
		// Without data the screen stays blank. Any other scheme just shows the raw URI, and the
		// background task returns null.
		if (uri != null) {
			final String scheme = uri.getScheme();
			if (scheme.equals("mw-yandex")) {
				content.setText(mApp.yandexDiskParser.title + " authorization!");
			} else if (scheme.equals("mw-dropbox")) {
				content.setText(mApp.dropboxParser.title + " authorization!");
			} else if (scheme.equals("mw-drive")) {
				content.setText(mApp.googleDriveParser.title + " authorization!");
			} else {
				content.setText(uri.toString());
			}

			new AsyncTaskEx<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... voids) {
					if (scheme.equals("mw-yandex")) {
						mApp.yandexDiskParser.setAuthResult(uri.toString());
						return mApp.yandexDiskParser.isAuth();
					} else if (scheme.equals("mw-dropbox")) {
						mApp.dropboxParser.setAuthResult(uri.toString());
						return mApp.dropboxParser.isAuth();
					} else if ("mw-drive".equals(scheme)) {
						mApp.googleDriveParser.setAuthResult(uri.toString());
						return mApp.googleDriveParser.isAuth();
                    }
                    // null marks an unknown scheme; onPostExecute treats it like a failed
                    // authorization and leaves the screen open.
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean success) {
					if (success != null && success) {
						pauseAndExit();
					}
                }
			}.execute();
		}
    }

	/**
	 * Delays finish by 1500 ms, posted on the text view, so the authorization message stays
	 * visible before the activity closes.
	 */
	void pauseAndExit() {
		content.postDelayed(new Runnable() {
			@Override
			public void run() {
				mActivity.finish();
			}
		}, 1500);
	}
}
