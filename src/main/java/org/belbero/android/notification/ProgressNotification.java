/*
 * Shows one ongoing progress notification under a fixed id and turns it into a dismissible result
 * notification when the work ends. start creates the NotificationCompat builder and posts the bar
 * at 0 of 100. The progress calls change the text and the bar and post through updateNotification.
 * finish or cancel ends the cycle by dropping the builder, so progress and finish calls made after
 * that only log an error until start runs again. The last built Notification is kept so callers
 * can read what was posted.
 */
package org.belbero.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.MainActivity;

public class ProgressNotification {
    private static final String TAG = "ProgressNotification";
    final ApplicationEx mApp;
    final int notifyId;
    /**
     * Last notification built and posted; it is reset to null by cancel but kept after finish.
     */
    private Notification notification;
    private NotificationCompat.Builder mBuilder;
    final NotificationManager mNotifyManager;
    /**
     * Set by start and cleared by finish and cancel, so it tells whether a cycle is running.
     */
    private boolean mStarted = false;
    public ProgressNotification(ApplicationEx app, int id) {
        mApp = app;
        notifyId = id;
        mNotifyManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Rebuilds from the current builder state and reposts under notifyId, which replaces the
     * earlier notification with that id; callers check mBuilder for null first.
     */
    void updateNotification(){
        notification = mBuilder.build();
        mNotifyManager.notify(notifyId, notification);
    }

    public void setSoundNotification(boolean value){
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start(String title,String text, Intent intent) {
        mBuilder = new NotificationCompat.Builder(mApp);
        // setOnlyAlertOnce keeps the frequent reposts of the same id from alerting again, and
        // setOngoing keeps the user from swiping it away while work runs.
        mBuilder.setContentIntent(getPendingIntent(intent))
                .setContentTitle(title)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_mw);
        // This goes through the throttled progress call, so it posts at once when at least 3000 ms
        // have passed since the last posted update; on the first start lastUpdate is still 0, so
        // it always posts.
        progress(text, 0, 100);
        mStarted = true;
    }

    PendingIntent getPendingIntent(Intent intent){
        // A null intent falls back to opening MainActivity when the notification is tapped.
        if (intent == null) {
            intent = new Intent(mApp.getApplicationContext(), MainActivity.class);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mApp);
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);
        // When tapped, the activity starts in a new task and clears any existing task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means an existing matching PendingIntent has its
        // extras replaced instead of a second one being created.
        return PendingIntent.getActivity(
                        mApp,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
    }


    public void finish(String shortText, StringBuilder longText, Intent intent) {
        if (mBuilder == null) {
            Log.e(TAG, "Notification Builder not initialized!");
            return;
        }
        mStarted = false;
        mBuilder.setContentIntent(getPendingIntent(intent));
        // setProgress(0, 0, false) removes the bar; the notification is no longer ongoing and
        // cancels itself when tapped.
        mBuilder.setContentText(shortText)
                .setOngoing(false)
                .setAutoCancel(true)
                .setProgress(0, 0, false);
        // A non-null longText gives an expandable view with the full text, while shortText stays
        // the collapsed line.
        if(longText != null) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(longText.toString()));
        }
        updateNotification();
        // Dropping the builder makes later progress and finish calls log and return until start
        // runs again.
        mBuilder = null;
    }

    /**
     * Time in ms of the last posted progress update; it starts at 0.
     */
    long lastUpdate;
    public void progress(int value, int m) {
        if (mBuilder == null) {
            Log.e(TAG, "Notification Builder not initialized!");
            return;
        }
        // Posts are limited to one every 3000 ms, except that a value at or past the maximum
        // always posts. Example: a post at t=1000 sets lastUpdate to 1000, 40 of 100 at t=2500 is
        // skipped, 41 at t=4000 posts, and 100 of 100 always posts.
        if(value >= m || lastUpdate + 3000 <= System.currentTimeMillis()) {
            mBuilder.setProgress(m, value, false);
            updateNotification();
            lastUpdate = System.currentTimeMillis();
        }
    }

    public void progress(String text, int value, int m) {
        if (mBuilder == null) {
            Log.e(TAG, "Notification Builder not initialized!");
            return;
        }
        // The text goes into the builder even when the following progress call skips posting, so
        // it appears with the next post.
        mBuilder.setContentText(text);
        progress(value, m);
    }

    public void cancel() {
        // Removes the notification and resets the state; getNotification then returns null.
        mNotifyManager.cancel(notifyId);
        mStarted = false;
        mBuilder = null;
        notification = null;
    }
    public int getId() {
        return notifyId;
    }

    public Notification getNotification() {
        return notification;
    }
}
