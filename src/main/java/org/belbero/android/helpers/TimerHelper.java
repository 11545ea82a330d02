package org.belbero.android.helpers;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a reading time on a TextView as a clock, hours:minutes, e.g. "12:05". While counting
 * runs the separator blinks: showTickTack(false) shows a space in its place.
 */
public class TimerHelper {
    private final TextView view;
    private long time;
    private boolean tickTack = true;

    public TimerHelper(View root) {
        view = (TextView) root;
    }

    public TimerHelper(View parent, int viewId) {
        this(parent.findViewById(viewId));
    }

    public void setTime(long millis) {
        time = millis;
        show();
    }

    public void showTickTack(boolean visible) {
        tickTack = visible;
        show();
    }

    private void show() {
        long minutes = time / 60000;
        view.setText(String.format(Locale.US, "%d%c%02d", minutes / 60, tickTack ? ':' : ' ', minutes % 60));
    }
}
