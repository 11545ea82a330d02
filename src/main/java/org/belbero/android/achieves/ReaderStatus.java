/*
 * Keeps the user's reader rank, derived from total reading time, and persists it in preferences
 * together with a flag telling whether the current rank has been shown.
 */
package org.belbero.android.achieves;

import android.text.format.DateUtils;

import org.belbero.android.ApplicationEx;

public class ReaderStatus {
	static final String ReaderStatusId = "reader_status_";

	protected final ApplicationEx app;

	private ReaderLevel level;

	public boolean showed;

	public enum ReaderLevel {
		novice, kun, pro, san, dono
	}

	final static long KUN_LEVEL = DateUtils.HOUR_IN_MILLIS * 50;
	final static long PRO_LEVEL = DateUtils.HOUR_IN_MILLIS * 100;
	final static long SAN_LEVEL = DateUtils.HOUR_IN_MILLIS * 250;
	final static long DONO_LEVEL = DateUtils.HOUR_IN_MILLIS * 500;

	public ReaderStatus(ApplicationEx app) {
		this.app = app;
	}

	public void load() {
		int val = app.prefStore.getPrefInt(ReaderStatusId, 0);
		// A stored value outside the enum range leaves both level and showed as they were.
		if (val < 0 || val >= ReaderLevel.values().length)
			return;
		level = ReaderLevel.values()[val];
		showed = app.prefStore.getPrefBool(ReaderStatusId + "_showed", showed);
	}

	public void save() {
		app.prefStore.setPrefInt(ReaderStatusId, level.ordinal());
		app.prefStore.setPrefBool(ReaderStatusId + "_showed", showed);
	}

	public boolean needShow() {
		// novice has ordinal 0 and is never shown; any higher rank is shown until showed is set.
		return level.ordinal() > 0 && !showed;
	}

	public ReaderLevel getLevel() {
		return level;
	}

	public void calc() {
		long time = app.statListening.commonStatArray.getAllTime();
		ReaderLevel lvl = ReaderLevel.novice;
		// The thresholds are checked from highest to lowest. For example, 120 hours passes
		// PRO_LEVEL (100h) but not SAN_LEVEL (250h), so the rank becomes pro.
		if (time >= DONO_LEVEL)
			lvl = ReaderLevel.dono;
		else if (time >= SAN_LEVEL)
			lvl = ReaderLevel.san;
		else if (time >= PRO_LEVEL)
			lvl = ReaderLevel.pro;
		else if (time >= KUN_LEVEL)
			lvl = ReaderLevel.kun;

		// The shown flag is cleared and the change is saved only when the rank differs, so that
		// each new rank is shown once.
		if (lvl != level) {
			showed = false;
			level = lvl;
			save();
		}
	}
}
