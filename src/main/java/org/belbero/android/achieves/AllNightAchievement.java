/*
 * Tracks reading done in a night window from 21:00 to 08:00 next morning and grants an achievement
 * once one night holds more than four hours. updateRead takes a session start, finds the night it
 * belongs to, resets the counter when that night differs from the stored one, and adds the part of
 * the session inside the window. load and save persist the counter and the current night start
 * next to the base fields.
 */
package org.belbero.android.achieves;

import java.util.Calendar;
import java.util.Date;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;

public class AllNightAchievement extends BaseAchievement {
    public static final String SUF_READ_TIME = "_read_time";
    public static final String SUF_LAST_START = "_last_start";
    private static Calendar staticCal = Calendar.getInstance();
    private static Date staticDate = new Date();
    Calendar cal = Calendar.getInstance();
    long nightReadTime;
    long lastStartNight;

    public AllNightAchievement(ApplicationEx app) {
        super(app, ID_ALL_NIGHT, R.string.achieve_title_all_night, R.string.achieve_short_all_night);
        iconGranted = R.drawable.all_night;
        iconNotGranted = R.drawable.transparent;
    }

    /**
     * The base constructor calls this override; nightReadTime and lastStartNight have no
     * initializers, so the loaded values survive construction. Current values serve as defaults, 0
     * on first run.
     */
    @Override
    public void load() {
        super.load();
        nightReadTime = app.prefStore.getPrefLong(StorePrefix + id + SUF_READ_TIME, nightReadTime);
        lastStartNight = app.prefStore.getPrefLong(StorePrefix + id + SUF_LAST_START, lastStartNight);
    }

    @Override
    public void save() {
        super.save();
        app.prefStore.setPrefLong(StorePrefix + id + SUF_READ_TIME, nightReadTime);
        app.prefStore.setPrefLong(StorePrefix + id + SUF_LAST_START, lastStartNight);
    }

    @Override
    protected String calcCondition() {
        // More than 4 h, 14,400,000 ms, within the current night.
        if (nightReadTime > 4 * 60 * 60 * 1000) {
            return "Award for fanatical reading manga all night.";
        }
        return null;
    }

    public void updateRead(long startRead) {
        long startNight = getStartNightTime(startRead);
        long endNight = getEndNightTime(startNight);
        long now = System.currentTimeMillis();

        // A session from a different night starts the count again from zero.
        if (startNight != lastStartNight) {
            //new night
            lastStartNight = startNight;
            nightReadTime = 0;
        }

        // Nothing counts when reading began before the night and it is not night yet, or when the
        // start lies in the future. Example of the next case: start 15:00, now 09:00 next day sets
        // exactly 11 h.
        if ((startRead < startNight) && (now < startNight) || (startRead > now)) {
            ;//nothing
        } else if ((startRead < startNight) && (endNight < now)) {
            //reading spans the whole night
            nightReadTime = endNight - startNight;
        } else if ((startRead >= startNight) && (startRead < endNight)) {
            // Example: start 22:00, now 23:30 adds 1.5 h; if now is 09:00 next day, only 22:00 to
            // 08:00, 10 h, is added.
            if (now < endNight) {
                nightReadTime += now - startRead;
            } else {
                //count only up to the end of the night
                nightReadTime += endNight - startRead;
            }
        } else if (startRead < startNight) {
            //count from the start of the night
            nightReadTime += now - startNight;
        } else {
            nightReadTime += now - startRead;
        }
    }

    /**
     * Maps a time to the 21:00 that opens its night: before 08:00 it steps back (hour + 3) hours
     * into the previous evening, otherwise it keeps the same day. Example: 05:30 minus 8 h is
     * 21:30 the day before, giving 21:00 of that day; 15:00 gives 21:00 the same day. Overwrites
     * the shared static Calendar and Date.
     */
    public static long getStartNightTime(long start) {
        staticDate.setTime(start);
        staticCal.setTime(staticDate);
        final int hour = staticCal.get(Calendar.HOUR_OF_DAY);
        if (hour < 8) {
            //before 8:00 the night began on the previous evening
            staticDate.setTime(start - (hour + 3) * 60 * 60 * 1000);
            staticCal.setTime(staticDate);
        }
        staticCal.set(Calendar.HOUR_OF_DAY, 21);
        staticCal.set(Calendar.MINUTE, 0);
        staticCal.set(Calendar.SECOND, 0);
        staticCal.set(Calendar.MILLISECOND, 0);
        return staticCal.getTime().getTime();
    }

    /**
     * Given a night start at 21:00, moves 24 h ahead and sets 08:00, giving 08:00 the following
     * morning, 11 h after the start.
     */
    public static long getEndNightTime(long start) {
        staticDate.setTime(start + 24 * 60 * 60 * 1000);
        staticCal.setTime(staticDate);
        staticCal.set(Calendar.HOUR_OF_DAY, 8);
        staticCal.set(Calendar.MINUTE, 0);
        staticCal.set(Calendar.SECOND, 0);
        staticCal.set(Calendar.MILLISECOND, 0);
        return staticCal.getTime().getTime();
    }
}
