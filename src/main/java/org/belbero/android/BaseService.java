/*
 * Base for IntentService subclasses: onCreate fetches the ApplicationEx instance, builds a
 * progress notification with the subclass's getNotifyId, locks the device and raises BusyWork;
 * onDestroy unlocks the device and clears the flag.
 */
package org.belbero.android;

import android.app.IntentService;

import org.belbero.android.helpers.LockHelper;
import org.belbero.android.notification.ProgressNotification;

public abstract class BaseService extends IntentService
{
    protected ApplicationEx app;
    protected ProgressNotification progressNotification;
    /**
     * Static, so all subclasses share one flag, and it is set or cleared by whichever service was
     * most recently created or destroyed.
     */
    static volatile boolean BusyWork = false;

    public BaseService(String name) {
        super(name);
    }

    protected abstract int getNotifyId();

    @Override
    public void onCreate() {
        super.onCreate();

        app = (ApplicationEx)getApplication();
        progressNotification = new ProgressNotification(app, getNotifyId());
        LockHelper.lockDevice(app);
        BusyWork = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LockHelper.unlockDevice(app);
        BusyWork = false;
    }
}
