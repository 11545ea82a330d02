/*
 * Shows and hides a loading indicator, either the view with id view_loading inside an activity or
 * view, or any view in the counted case. LoadingViewer counts nested begin and end calls so the
 * indicator stays visible until every begin has a matching end.
 */
package org.welvovan.common.android;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import org.belbero.android.R;

public class ViewHelper {
    public static final String TAG = "ViewHelper";

    public static void beginSetEmptyView(Activity activity) {
        View emptyView = activity.findViewById(R.id.view_loading);
        emptyView.setVisibility(View.VISIBLE);
    }

    public static void endSetEmptyView(Activity activity) {
        View emptyView = activity.findViewById(R.id.view_loading);
        emptyView.setVisibility(View.GONE);
     }

    public static void beginSetEmptyView(View content) {
        View emptyView = content.findViewById(R.id.view_loading);
        emptyView.setVisibility(View.VISIBLE);
    }

    public static void endSetEmptyView(View content) {
        View emptyView = content.findViewById(R.id.view_loading);
        emptyView.setVisibility(View.GONE);
     }

    /**
     * With begin, begin, end the count is 1 and the indicator is still shown; the second end
     * brings it to 0 and hides it.
     */
    public static class LoadingViewer {
        private final View loading;
        private int referenceCount = 0;

        public LoadingViewer(Activity context, int resource) {
            loading = context.findViewById(resource);
        }

        public void begin() {
            loading.setVisibility(View.VISIBLE);
            ++referenceCount;
            Log.i(TAG, "begin loaging: " + referenceCount);
        }

        /**
         * An end without a matching begin resets the count to 0 and throws, leaving visibility
         * unchanged.
         */
        public void end() throws Exception {
            --referenceCount;
            Log.i(TAG, "end loaging: " + referenceCount);
            if (referenceCount < 0) {
                referenceCount = 0;
                throw new Exception("Error! Reference count < 0.");
            }
            if (referenceCount == 0)
                loading.setVisibility(View.GONE);
        }
    }
}
