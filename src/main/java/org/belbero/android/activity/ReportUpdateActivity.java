package org.belbero.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;

import org.belbero.android.R;
import org.belbero.android.service.UpdateService;

/**
 * Display update report
 */

public class ReportUpdateActivity extends SecondActivity {
	public static final String TAG = "ReportUpdateActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_log);
		
		// goBack then opens MainActivity with CLEAR_TOP instead of just finishing.
		backToMainActivity = true;
		
		String fn = UpdateService.REPORT_FILE;
		
		WebView wv = (WebView) findViewById(R.id.download_log_view);
		mActionBar.setTitle(getString(R.string.report_updating));
		
		// load report log file into WebView
		Log.i(TAG, "Report log file: " + fn);

		File f = new File(fn);
		// With no report file the WebView stays blank.
		if (f.exists())
			wv.loadUrl("file://" + fn);
	}
}
