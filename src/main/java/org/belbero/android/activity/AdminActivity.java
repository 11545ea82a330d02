/*
 * Admin screen that runs site tests for each CustomParser among the app's parsers. The list is a
 * CategoryAdapter with one "site tests" section; each row is colored by the parser's last test
 * status. Tapping a row marks it busy, runs the parser's tester in the background through
 * BelbeRoSync.asyncCall, and then updates the status and shows a toast on success or a dialog with
 * the log on failure.
 */
package org.belbero.android.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.cloud.BelbeRoSync;
import org.welvovan.common.AppUtils;
import org.welvovan.common.android.CategoryAdapter;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.test.CustomParserTest;
import org.welvovan.mangawatchman.parser.test.TestResult;

public class AdminActivity extends SecondActivity {
	ListView listView;
	private CategoryAdapter adapter;

	/**
	 * Each status carries the background color used for its row.
	 */
	public enum SiteTestStatus {
		none(Color.parseColor("#bdbdbd")),
		ok(Color.parseColor("#aed581")),
		warning(Color.parseColor("#ffd54f")),
		fail(Color.parseColor("#f69988")),
		unavailable(Color.parseColor("#ba68c8"));

		private int color;

		private SiteTestStatus(int value) {
			color = value;
		}

		public int getColor() {
			return color;
		}
	}

	/**
	 * Per-parser test state; busy is true while a test is running and adds "testing..." to the row
	 * label.
	 */
	static class SiteTestAssert {
		public boolean busy;
		CustomParser parser;
		public SiteTestStatus status = SiteTestStatus.none;

		public SiteTestAssert(CustomParser parser) {
			this.parser = parser;
		}
	}

	static class SiteTestAssertAdapter extends ArrayAdapter<SiteTestAssert> {
		public SiteTestAssertAdapter(Context context, List<SiteTestAssert> items) {
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SiteTestAssert item = getItem(position);

			if (convertView == null) {
				// Rows are plain TextViews created in code, so a recycled view is cast back to
				// TextView.
				convertView = new TextView(getContext());
				convertView.setPadding(10, 10, 10, 10);
			}

			TextView text = (TextView) convertView;
			text.setText(item.parser.title + (item.busy ? " testing..." : ""));
			text.setBackgroundColor(item.status.getColor());

			return convertView;
		}
	}

	List<SiteTestAssert> siteTestAsserts = new ArrayList<SiteTestAssert>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listView = new ListView(this);

		setContentView(listView);

		// Static switches on CustomParserTest that change what the tests check for every parser.
		CustomParserTest.disableTestMangaListComplete = true;
		CustomParserTest.disableTestMangaCatalogComplete = false;

		adapter = new CategoryAdapter() {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				TextView text = (TextView) (convertView == null ? new TextView(mActivity) : convertView);
				text.setText(caption);
				return text;
			}
		};
		listView.setAdapter(adapter);

		adapter.addSection("site tests", new SiteTestAssertAdapter(mActivity, siteTestAsserts));

		// The section adapter shares the siteTestAsserts list, so rows added after addSection
		// appear once notifyDataSetChanged runs.
		for (ParserClass p : mApp.Parsers) {
			if (p instanceof CustomParser) {
				siteTestAsserts.add(new SiteTestAssert((CustomParser) p));
			}
		}

		adapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Object item = adapter.getItem(i);
				// The category adapter also returns header items, so only SiteTestAssert rows
				// start a test.
				if (item instanceof SiteTestAssert) {
					startTest((SiteTestAssert) item);
				}
			}
		});
	}

	void startTest(final SiteTestAssert siteTestAssert) {
		siteTestAssert.busy = true;
		adapter.notifyDataSetChanged();
		BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
			@Override
			public Object doWork() {
				TestResult result;

				// Turns on detailed output so the failure dialog can show the full log.
				siteTestAssert.parser.tester.testResult.printDetails = true;
				result = siteTestAssert.parser.tester.test();

				return result;
			}
		}, new AsyncHelper.OnWorkResult() {
			@Override
			public void onResult(Object result) {
				// Results that arrive after the activity has stopped running are dropped without
				// updating the UI.
				if (!mIsRunning)
					return;

				TestResult testResult = (TestResult) result;

				if (testResult.success()) {
					// A pass keeps the status ok only if the previous status was none or ok; a
					// pass after an earlier failure shows as warning.
					siteTestAssert.status = siteTestAssert.status == SiteTestStatus.none || siteTestAssert.status == SiteTestStatus.ok ? SiteTestStatus.ok : SiteTestStatus.warning;

					Toast.makeText(
							getApplicationContext(),
							siteTestAssert.parser.title + " test pass successfully!",
							Toast.LENGTH_LONG
					).show();
				} else {
					// A failed result with count 1 is shown as unavailable; any other count is
					// shown as fail.
					siteTestAssert.status = testResult.count == 1 ? SiteTestStatus.unavailable : SiteTestStatus.fail;
					AppUtils.ShowOkDialog(mActivity, siteTestAssert.parser.title + " test fail!\n\n" + testResult.logOutput.toString());
				}

				// busy is cleared on both outcomes, so the "testing..." label is removed.
				siteTestAssert.busy = false;
				adapter.notifyDataSetChanged();
			}
		});
	}
}
