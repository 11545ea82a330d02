/*
 * Decides time-based reading achievements from an ordered list of per-day StatItem records instead
 * of from a plain condition check. calcDependedOnStats returns at once if the achievement is
 * already granted; otherwise it asks the subclass for a condition text and grants it when that
 * text is not null. Three subclasses walk the list keeping a streak of qualifying days; dayBetween
 * decides whether two entries count as consecutive, and isWeekend filters by weekday. The fourth
 * subclass looks for a single entry with at least five hours of reading time.
 */
package org.belbero.android.achieves;

import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.stat.StatItem;
import org.welvovan.common.GlobalStringUtils;

public abstract class BaseTimeAchievement extends BaseAchievement {
	protected BaseTimeAchievement(ApplicationEx app, String code, int title, int description) {
		super(app, code, title, description);
	}

	@Override
	protected String calcCondition() {
		// No plain condition exists for these achievements; the condition comes from the stats
		// list passed to calcDependedOnStats.
		return null;
	}

	public void calcDependedOnStats(ArrayList<StatItem> stats) {
		// An achievement that is already granted is never granted again, so the stats scan is
		// skipped.
		if (granted)
			return;

		String condition = calcConditionDependedOnStats(stats);
		if (condition != null)
			grant(condition);
	}

	/**
	 * Returns the text shown for the grant, or null while the stats do not meet the rule.
	 */
	protected abstract String calcConditionDependedOnStats(ArrayList<StatItem> stats);

	public static boolean isWeekend(Calendar calendar, Date day) {
		// The caller's Calendar is overwritten, so one instance can be reused across a whole loop
		// without allocating.
		calendar.setTime(day);
		int wd = calendar.get(Calendar.DAY_OF_WEEK);
		return wd == Calendar.SUNDAY || wd == Calendar.SATURDAY;

	}

	public static boolean dayBetween(Date day1, Date day2) {
		long dsec = Math.abs(day1.getTime() - day2.getTime());
		// True when the two dates are at least 23 hours apart in either order; the extra hour
		// absorbs a daylight-saving shift. For example, 23h apart gives 23h + 1h = 24h, which
		// passes.
		return dsec + DateUtils.HOUR_IN_MILLIS >= DateUtils.DAY_IN_MILLIS;
	}

	public static class WeekWarriorAchievement extends BaseTimeAchievement {
		public WeekWarriorAchievement(ApplicationEx app) {
			super(app, "warrior", R.string.achieve_title_warrior, R.string.achieve_short_warrior);
			iconGranted = R.drawable.warrior;
			iconNotGranted = R.drawable.transparent;
		}

		@Override
		protected String calcConditionDependedOnStats(ArrayList<StatItem> stats) {
			// days is the length of the current run of consecutive entries with a nonzero count;
			// lastDay and nextDay are reused across iterations instead of being reallocated.
			int days = 0;
			Date lastDay = new Date();
			Date nextDay = new Date();
			StatItem prevStat = null;
			for (StatItem item : stats) {
				// The day is set to 1 before the month and year change, so that a day such as 31
				// cannot roll the date into the following month when the new month is shorter.
				nextDay.setDate(1);
				nextDay.setMonth(item.month);
				nextDay.setYear(item.year);
				nextDay.setDate(item.day);
				// The first entry starts a run with nothing to compare against; any later entry
				// that is not consecutive resets the run.
				if (prevStat == null || dayBetween(lastDay, nextDay)) {
					if (item.count > 0) {
						days++;
						if (days >= 7) {
							return "The reward for reading manga every day for a whole week.";
						}
					} else
						days = 0;
				} else
					days = 0;
				// The current entry becomes the reference date for the next entry's
				// consecutive-day check.
				prevStat = item;
				lastDay.setDate(1);
				lastDay.setMonth(prevStat.month);
				lastDay.setYear(prevStat.year);
				lastDay.setDate(prevStat.day);
			}
			return null;
		}
	}

	public static class MonthBerserkAchievement extends BaseTimeAchievement {
		public MonthBerserkAchievement(ApplicationEx app) {
			super(app, "berserk", R.string.achieve_title_berserk, R.string.achieve_short_berserk);
			iconGranted = R.drawable.berserk;
			iconNotGranted = R.drawable.transparent;

		}

		@Override
		protected String calcConditionDependedOnStats(ArrayList<StatItem> stats) {
			int days = 0;
			Date lastDay = new Date();
			Date nextDay = new Date();
			StatItem prevStat = null;
			for (StatItem item : stats) {
				nextDay.setDate(1);
				nextDay.setMonth(item.month);
				nextDay.setYear(item.year);
				nextDay.setDate(item.day);
				if (prevStat == null || dayBetween(lastDay, nextDay)) {
					if (item.count > 0) {
						days++;
						// The same streak rule as the week achievement, but the run must reach 25
						// days.
						if (days >= 25) {
							return "Award for an incredible achievement, reading manga every day for a month.";
						}
					} else
						days = 0;
				} else
					days = 0;
				prevStat = item;
				lastDay.setDate(1);
				lastDay.setMonth(prevStat.month);
				lastDay.setYear(prevStat.year);
				lastDay.setDate(prevStat.day);
			}
			return null;
		}
	}

	public static class MarathonerAchievement extends BaseTimeAchievement {
		public MarathonerAchievement(ApplicationEx app) {
			super(app, "marathoner", R.string.achieve_title_marathoner, R.string.achieve_short_marathoner);
			iconGranted = R.drawable.maraphoner;
			iconNotGranted = R.drawable.transparent;

		}

		@Override
		protected String calcConditionDependedOnStats(ArrayList<StatItem> stats) {
			for (StatItem item : stats) {
				// Each entry is checked on its own; the first one with at least 5 hours of time is
				// used, and its duration is formatted with the app's localized hour, minute and
				// second units.
				if (item.time >= DateUtils.HOUR_IN_MILLIS * 5) {
					return "This award is given for reading the manga for " + GlobalStringUtils.getTimeLength(item.date, item.date + item.time, app.getString(R.string.const_hour), app.getString(R.string.const_min), app.getString(R.string.const_sec));
				}
			}
			return null;
		}
	}

	public static class WeekendShinobiAchievement extends BaseTimeAchievement {
		public WeekendShinobiAchievement(ApplicationEx app) {
			super(app, "shinobi", R.string.achieve_title_shinobi, R.string.achieve_short_shinobi);
			iconGranted = R.drawable.shinobi;
			iconNotGranted = R.drawable.transparent;

		}

		@Override
		protected String calcConditionDependedOnStats(ArrayList<StatItem> stats) {
			Calendar calendar = Calendar.getInstance();
			int days = 0;
			Date lastDay = new Date();
			Date nextDay = new Date();
			StatItem prevStat = null;
			for (StatItem item : stats) {
				nextDay.setDate(1);
				nextDay.setMonth(item.month);
				nextDay.setYear(item.year);
				nextDay.setDate(item.day);
				// Only weekend days can extend the run; any weekday entry resets it, so two
				// qualifying weekend entries must follow each other directly in the list.
				if (isWeekend(calendar, nextDay)) {
					if (prevStat == null || dayBetween(lastDay, nextDay)) {
						if (item.count > 0) {
							days++;
							if (days >= 2) {
								return "Reward for not forget to read the manga on the weekends";
							}
						} else
							days = 0;
					} else
						days = 0;
				} else
					days = 0;
				prevStat = item;
				lastDay.setDate(1);
				lastDay.setMonth(prevStat.month);
				lastDay.setYear(prevStat.year);
				lastDay.setDate(prevStat.day);
			}
			return null;
		}
	}

}
