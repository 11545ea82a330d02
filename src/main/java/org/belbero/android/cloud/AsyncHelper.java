/*
 * Base for the cloud helpers. It holds the application and an ApiClient that subclasses assign;
 * getName and isAuth dereference that client, so it must be set first. asyncCall runs an OnWork on
 * an AsyncTask and passes its result to OnWorkResult. On cancellation it passes null, so a
 * listener cannot tell a cancel apart from a doWork that returned null.
 */
package org.belbero.android.cloud;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import org.belbero.android.ApplicationEx;
import org.welvovan.common.AppUtils;

abstract public class AsyncHelper {
    protected ApplicationEx app;
    public ApiClient client;

    AsyncHelper(ApplicationEx app) {
        this.app = app;
    }


    abstract public void clearAuth();

    public String getName() {
        // Shows the client's login once authenticated, otherwise the fixed text "Unregistered".
        return client.isAuth() ? client.login : "Unregistered";
    }

    public boolean isAuth() {
        return client.isAuth();
    }

    @TargetApi(11)
    public static void asyncCall(final OnWork onWork, final OnWorkResult onWorkResult) {
        // Required API Level 11
        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return onWork.doWork();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (onWorkResult != null)
                    onWorkResult.onResult(o);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (onWorkResult != null)
                    onWorkResult.onResult(null);
            }
        };

        // When AppUtils.isHoneycomb is true, the task goes to the thread pool executor so it can
        // run alongside other AsyncTasks instead of queuing behind them on the default serial
        // executor.
        if (AppUtils.isHoneycomb())
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    public interface OnWorkResult {
        void onResult(Object result);
    }

    public interface OnWork {
        Object doWork();
    }

    public interface OnSyncProcessListener {
        void onProgressSync(Object progress);
        void onStartSync();
        void onEndSync(boolean isSig, long errorCode);
    }
}
