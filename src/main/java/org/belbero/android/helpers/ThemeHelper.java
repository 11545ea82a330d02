package org.belbero.android.helpers;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.belbero.android.R;

/**
 * Gives the app's dialog fragments the app dialog theme (R.style.DialogTheme).
 */
public class ThemeHelper {

    /**
     * Applies the theme to the fragment's dialog, whose context the given inflater inflates with,
     * so views inflated afterwards take it.
     */
    public static LayoutInflater setTheme(DialogFragment fragment, LayoutInflater inflater) {
        Dialog dialog = fragment.getDialog();
        if (dialog != null)
            dialog.getContext().setTheme(R.style.DialogTheme);
        return inflater;
    }

    /**
     * A copy of the inflater that inflates with the theme.
     */
    public static LayoutInflater setThemeDialog(DialogFragment fragment, LayoutInflater inflater) {
        return inflater.cloneInContext(new ContextThemeWrapper(fragment.getActivity(), R.style.DialogTheme));
    }
}
