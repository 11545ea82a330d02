/*
 * Shows the user's listening time statistics: four running timers (today, month, year, all time)
 * and two bar graphs, one bar per day and one per month, on "Days" and "Months" tabs. onCreateView
 * builds the timers and tabs, then calls initGraph on both graphs before updateGraph, because
 * updateGraph refills the DataRow objects that initGraph creates. Graph data is read from the
 * database on a background AsyncTask and copied into the rows on the UI thread. While the fragment
 * is resumed, a Handler loop refreshes the timers once a second and blinks their tick indicator
 * while listening is running.
 */
package org.belbero.android.fragments;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.helpers.TimerHelper;
import org.belbero.android.stat.StatArray;
import org.belbero.android.stat.StatItem;
import org.welvovan.common.AppUtils;
import org.welvovan.common.view.graph.DataPoint;
import org.welvovan.common.view.graph.DataRow;
import org.welvovan.common.view.graph.GraphView;
import org.welvovan.common.view.graph.GridLine;
import org.welvovan.common.view.graph.LabelStyle;
import org.welvovan.common.view.graph.LineStyle;
import org.welvovan.common.view.graph.SmallDate;

@TargetApi(3)
public class ReadedTimeFragment extends Fragment {

	private ApplicationEx app;
	/**
	 * Owns the timer views and reads their values from the application's common StatArray on each
	 * refresh.
	 */
	StatTimers timers;
	/**
	 * Created by initGraph; updateGraph clears and refills it, so initGraph must have run for the
	 * days graph before updateGraph.
	 */
	private DataRow daysDataRow;
	private DataRow monthsDataRow;
	private int lineColor = Color.rgb(0, 102, 204);
	private Handler handler = new Handler();
	/**
	 * Passed to every timer; it flips each second while listening is started and stays true
	 * otherwise.
	 */
	boolean showTickTack = true;

	public ReadedTimeFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final FragmentActivity activity = getActivity();
		app = (ApplicationEx) activity.getApplication();

		View contentView = inflater.inflate(R.layout.profile_listened_time, null);
		assert(contentView != null);

		timers = new StatTimers(contentView, app.statListening.commonStatArray);

		initTabs(contentView);
		GraphView graphDays = (GraphView)contentView.findViewById(R.id.graph_days);
		GraphView graphMonths = (GraphView)contentView.findViewById(R.id.graph_months);
		initGraph(graphDays, true);
		initGraph(graphMonths, false);

		updateGraph(graphDays, true);
		updateGraph(graphMonths, false);

		updateFields();

		return contentView;
	}

	private void initTabs(View contentView) {
		TabHost tabs = (TabHost)contentView.findViewById(R.id.tabhost);
		tabs.setup();

		TabHost.TabSpec spec = tabs.newTabSpec("days");
		spec.setContent(R.id.graph_days);
		spec.setIndicator("Days");
		tabs.addTab(spec);

		spec = tabs.newTabSpec("months");
		spec.setContent(R.id.graph_months);
		spec.setIndicator("Months");
		tabs.addTab(spec);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first tick comes one second after resume, and onPause removes the pending tick so no
		// refresh runs while paused.
		handler.postDelayed(runnable, 1000);
	}

	Runnable runnable = new Runnable() {
		public void run()	{
			// Not started gives true every tick. Started flips the flag each tick (true, false,
			// true...), so the indicator blinks at one-second steps.
			showTickTack = !app.statListening.isStarted() || !showTickTack;
			updateFields();

			// Re-posting itself keeps the one-second loop going until onPause removes it.
			handler.postDelayed(runnable, 1000);
		}
	};

	void updateFields() {
		timers.updateFields(showTickTack);
	}

	/**
	 * "MMM" gives the short month name for month-start labels; "d" gives the day of month for day
	 * labels.
	 */
	final SimpleDateFormat sdfMonths = new SimpleDateFormat("MMM");
	final SimpleDateFormat sdfDates = new SimpleDateFormat("d");

	LabelStyle.ValueToString datesToStringListener = new LabelStyle.ValueToString() {
		final Date date = new Date();

		@Override
		public String getStringFromValue( float value ) {
			// The x value is a SmallDate day number; it is rounded, turned back into milliseconds
			// and shown as day of month.
			date.setTime(SmallDate.getDateFromSmall(Math.round(value)));
			return sdfDates.format(date);
		}
	};

	LabelStyle.ValueToString timeToStringListener = new LabelStyle.ValueToString() {
		@Override
		public String getStringFromValue( float value ) {
			// Y values are time lengths in milliseconds, the same unit as the grid steps in
			// initGraph.
			return AppUtils.getTimeLengthToString(Math.round(value), true, true);
		}
	};

	void initGraph(final GraphView graphView, final boolean isDays) {
		final LabelStyle.ValueToString monthsToStringListener = new LabelStyle.ValueToString() {
			final Date date = new Date();

			@Override
			public String getStringFromValue( float value ) {
				if(isDays)  date.setTime(SmallDate.getDateFromSmall(Math.round(value)));
				else date.setTime(SmallDate.getDateFromSmallMonth(Math.round(value)));

				// Only a position whose date falls on the 1st gets a month name; every other
				// position gets an empty label, so month names appear only at month boundaries.
				return date.getDate() == 1 ? sdfMonths.format(date) : "";
			}
		};

		// This is a static field, so the value applies to every GridLine, not just this graph.
		GridLine.minPixelsScaleVertLineLabel = 50;
		graphView.minYIsNull = true;

		graphView.borderStyle.color = lineColor;
		graphView.borderStyle.width = 2F;
		graphView.plotPadding.bottom = 0;

		int color = 0xFFFFFFFF;

		// The returned row is kept so updateGraph can replace its points later.
		if(isDays) daysDataRow = graphView.addDataBarRow(color, 1f, lineColor, 2);
		else monthsDataRow = graphView.addDataBarRow(color, 1f, lineColor, 2);

		LabelStyle gridLabel;
		LineStyle gridLine = graphView.newLineStyle(lineColor, 1);

		float textSizeGraph = getResources().getDimension(R.dimen.graph_text_size);
		if(isDays) {
			gridLabel = graphView.newLabelStyle(lineColor, textSizeGraph);
			graphView.gridLines.addGridLine(1f, false, gridLine, gridLabel, datesToStringListener);
		}

		// The two finest time steps, 10000 and 60000 ms (10 s and 1 min), use text two units
		// smaller than the other labels.
		gridLabel = graphView.newLabelStyle(lineColor, textSizeGraph-2, Paint.Align.RIGHT, false);
		graphView.gridLines.addGridLine(10000, true,  gridLine, gridLabel, timeToStringListener);
		graphView.gridLines.addGridLine(60000, true,  gridLine, gridLabel, timeToStringListener);

		gridLabel = graphView.newLabelStyle(lineColor, textSizeGraph, Paint.Align.RIGHT, false);
		// Candidate y spacings from 10 minutes up to one day (24 * 60 * 60000 ms), all labelled
		// through timeToStringListener.
		graphView.gridLines.addGridLine(10 * 60000, true,  gridLine, gridLabel, timeToStringListener);
		graphView.gridLines.addGridLine(30 * 60000, true,  gridLine, gridLabel, timeToStringListener);
		graphView.gridLines.addGridLine(60 * 60000, true,  gridLine, gridLabel, timeToStringListener);
		graphView.gridLines.addGridLine(6 * 60 * 60000, true,  gridLine, gridLabel, timeToStringListener);
		graphView.gridLines.addGridLine(12 * 60 * 60000, true,  gridLine, gridLabel, timeToStringListener);
		graphView.gridLines.addGridLine(24 * 60 * 60000, true,  gridLine, gridLabel, timeToStringListener);

		gridLine = graphView.newLineStyle(lineColor, 1);

		if(isDays) {
			gridLabel = graphView.newLabelStyle(lineColor, textSizeGraph, Paint.Align.CENTER, false);
			graphView.gridLines.addGridLine(3f, false, gridLine, gridLabel, datesToStringListener);
		}

		gridLabel = graphView.newLabelStyle(lineColor, textSizeGraph, Paint.Align.CENTER, false);
		// Both scale limits are cleared on the month-boundary line, so those thresholds never
		// apply to it.
		GridLine gl = graphView.gridLines.addGridLine(1f, false, gridLine, gridLabel, monthsToStringListener);
		gl.minScale = null;
		gl.minLabelScale = null;

		gridLabel = graphView.newLabelStyle(lineColor, textSizeGraph, Paint.Align.RIGHT, true);
		graphView.gridLines.addGridLine(1 * 60 * 60000, true,  gridLine, gridLabel, timeToStringListener);
	}

	void updateGraph(final GraphView graphView, final boolean isDays) {
		new AsyncTask<Void, Void, ArrayList<DataPoint>>() {
					@Override
					protected ArrayList<DataPoint> doInBackground(Void... params) {
						ArrayList<StatItem> stats;
						long minTimeAgo;

						if(isDays) {
							// The days graph covers the last 15 days and the months graph the last
							// 364 days; the cut-off also filters rows in the loop below.
							minTimeAgo = System.currentTimeMillis() - 15 * 24 * 60 * 60 * 1000L;
							stats = app.DBAdapter.getStat(5, -1, -1, minTimeAgo);
						} else {
							minTimeAgo = System.currentTimeMillis() - 364 * 24 * 60 * 60 * 1000L;
							stats = app.DBAdapter.getStat(2, -1, -1, minTimeAgo);
						}

						ArrayList<DataPoint> points = new ArrayList<DataPoint>();

						DataPoint point;
						Calendar cal = Calendar.getInstance();

						for (StatItem si : stats) {
							// Adding 1900 implies si.year counts years since 1900; the time of day
							// is set to midnight.
							cal.set(si.year+1900, si.month, si.day, 0, 0, 0);
							long time = cal.getTimeInMillis();
							// Rows from before the window or dated in the future are skipped.
							if(time < minTimeAgo || System.currentTimeMillis() < time) continue;

							// The x value is a day number for the days graph or a month number for
							// the months graph, matching the label converters.
							int month = isDays ? SmallDate.getSmallDate(time) : SmallDate.getSmallMonth(si.year, si.month);
							point = new DataPoint(month, si.time);
							points.add(point);
						}

						// A final point is added for today (or this month) from the live listening
						// counters, so the current period includes time not yet read from the
						// database.
						if(isDays) {
							cal.setTimeInMillis(System.currentTimeMillis());
							cal.set(Calendar.HOUR_OF_DAY, 0);
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							point = new DataPoint(SmallDate.getSmallDate(cal.getTimeInMillis()), app.statListening.getToday());
							points.add(point);
						} else {
							cal.setTimeInMillis(System.currentTimeMillis());
							// The year is reduced by 1900 to match the StatItem convention used by
							// getSmallMonth above.
							point = new DataPoint(SmallDate.getSmallMonth(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH)), app.statListening.getMonth());
							points.add(point);
						}

						return points;
					}

					@Override
					protected void onPostExecute(ArrayList<DataPoint> result) {
						super.onPostExecute(result);

						DataRow row = isDays ? daysDataRow : monthsDataRow;
						row.clear();

						for (DataPoint dp : result) {
							row.addPoint(dp);
						}

						// Forces a redraw so the new bars appear.
						graphView.invalidate();
					}
				}
				.execute();
	}

	/**
	 * Ties four TimerHelper views to one StatArray and pushes its totals into them on each
	 * refresh.
	 */
	public static class StatTimers {
		private TimerHelper today;
		private TimerHelper month;
		private TimerHelper year;
		private TimerHelper alltime;

		private StatArray stats;

		public StatTimers(View contentView, StatArray stats) {
			this.stats = stats;

			View todayView = contentView.findViewById(R.id.timer_today);
			// The today timer is optional in the layout, so it stays null when the view is absent;
			// the other three are always created.
			if(todayView != null) today = new TimerHelper(todayView);
			month = new TimerHelper(contentView, R.id.timer_month);
			year = new TimerHelper(contentView, R.id.timer_year);
			alltime = new TimerHelper(contentView, R.id.timer_alltime);
		}

		/**
		 * Sets every time value first, then the tick indicator, checking the today timer for null
		 * in both places.
		 */
		public void updateFields(boolean showTickTack) {
			if(today != null) today.setTime(stats.getToday());
			month.setTime(stats.getMonth());
			year.setTime(stats.getYear());
			alltime.setTime(stats.getAllTime());

			if(today != null) today.showTickTack(showTickTack);
			month.showTickTack(showTickTack);
			year.showTickTack(showTickTack);
			alltime.showTickTack(showTickTack);
		}

	}

}
