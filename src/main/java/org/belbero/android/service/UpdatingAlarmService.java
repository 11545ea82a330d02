/*
 * Schedules and receives the periodic update alarm. When the alarm or a direct broadcast reaches
 * onReceive, it starts UpdateService if downloading is allowed, but not for the boot broadcast.
 * The static preference fields decide the repeat interval and whether the first trigger comes
 * after a short startup delay.
 */
package org.belbero.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.belbero.android.ApplicationEx;

public class UpdatingAlarmService extends BroadcastReceiver {

    private static final String TAG = "UpdateAlarmService";
    private static final int REQUEST_CODE = 100100;

    public static boolean PrefUpdateOnStartup = false;
    public static String PrefUpdateFrequency = "normal";
    public static boolean PrefUpdateOngoing = true;

    /**
     * Declared with a long factor because 364 days is 31,449,600,000 ms, beyond the int range; the
     * shorter constants fit in int.
     */
    public static final long INTERVAL_OFF = (1000L * 60 * 60 * 24) * 364;
    public static final long INTERVAL_VERY_HIGH = (1000 * 60 * 60 * 3);     // 8 times per day
    public static final long INTERVAL_HIGH = (1000 * 60 * 60 * 6);          // 4 times per day
    public static final long INTERVAL_NORMAL = (1000 * 60 * 60 * 12);        // 2 times per day
    public static final long INTERVAL_LOW = (1000 * 60 * 60 * 36);      // 2 times per 3 days
    public static final long INTERVAL_DAILY = (1000 * 60 * 60 * 24);       // Daily once
    public static final long FIRST_RUN = (1000 * 20);

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "It's Service Time!" + context.getApplicationContext());
        String intentAction = intent.getAction();
        // A boot-completed broadcast never starts an update directly.
        if (ApplicationEx.getCanDownload(context)
                && !Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
            Intent myIntent = new Intent(context.getApplicationContext(), UpdateService.class);
            context.startService(myIntent);
        }
    }

    /**
     * Fires this receiver immediately, then reschedules so the next alarm is a full interval away.
     */
    public static void updatingNow(Context context){
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if(alarms != null){
            Intent alarmIntent = new Intent(context.getApplicationContext(), UpdatingAlarmService.class);
            context.sendBroadcast(alarmIntent);
            refreshUpdateRepeating(context, false);
        }
    }

    public static void refreshUpdateRepeating(Context context, boolean firstRun) {
        // The intent fired by the Alarm Manager, delivered back to this receiver
        Intent alarmIntent = new Intent(context, UpdatingAlarmService.class);
        // The same request code and intent are used each time, so a new schedule replaces the
        // earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, REQUEST_CODE, alarmIntent, 0);
        // Any unrecognised PrefUpdateFrequency value falls back to the normal twelve-hour
        // interval.
        long intervalMillis = INTERVAL_NORMAL;

        if (PrefUpdateFrequency.equals("very_high")) {
            intervalMillis = INTERVAL_VERY_HIGH;
        } else if (PrefUpdateFrequency.equals("high")) {
            intervalMillis = INTERVAL_HIGH;
        } else if (PrefUpdateFrequency.equals("normal")) {
            intervalMillis = INTERVAL_NORMAL;
        } else if (PrefUpdateFrequency.equals("low")) {
            intervalMillis = INTERVAL_LOW;
        } else if (PrefUpdateFrequency.equals("daily")) {
            intervalMillis = INTERVAL_DAILY;
        } else if (PrefUpdateFrequency.equals("off")) {
            intervalMillis = INTERVAL_OFF;
            firstRun = false; //звапрещаем запуск на старте если полностью выключено
        }
        // For example, with startup updates on, firstRun true and "high", the first trigger is 20
        // seconds away, then every 6 hours.
        long triggerDelay = PrefUpdateOnStartup && firstRun ? FIRST_RUN : intervalMillis;
        AlarmManager manager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerDelay,
                intervalMillis, pendingIntent);
    }

}
