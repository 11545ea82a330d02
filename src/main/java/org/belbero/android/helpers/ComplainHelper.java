/*
 * Builds the complaint dialog's view and exposes what the user entered. ComplainViewHolder
 * inflates the layout, tracks the reason chosen in the spinner, and its accessors turn empty
 * fields into null and read the country from the current locale. The two enums name the complaint
 * reasons and kinds.
 */
package org.belbero.android.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import org.belbero.android.R;
import org.welvovan.common.GlobalStringUtils;

public class ComplainHelper {
    public enum ComplainReason {
    // dont change names
    // index = spinner position
        unlicensed,
        pornography,
        violence,
        other
    }
    public enum ComplainKind {
    // dont change names
        manga,
        site,
        share,
        reply,
        user,
        group
    }
    public static class ComplainViewHolder {
        /**
         * Stays unlicensed until the spinner reports a selection.
         */
        public ComplainReason reason = ComplainReason.unlicensed;
        public View view;
        public Spinner reasonSpinner;
        public EditText name;
        public EditText email;
        public EditText message;

        final Context context;

        public ComplainViewHolder(Context context) {
            this.context = context;
            view = View.inflate(context, R.layout.dialog_complain, null);
            reasonSpinner = (Spinner) view.findViewById(R.id.spinner_reason);
            name = (EditText) view.findViewById(R.id.edit_name);
            email = (EditText) view.findViewById(R.id.edit_email);
            message = (EditText) view.findViewById(R.id.edit_message);

            reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Maps the spinner position straight to the enum ordinal, so spinner entries
                    // must follow the order of the constants and be no more numerous than them.
                    reason = ComplainReason.values()[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        public String name() {
            // empty name allowed
            String s = name.getText().toString();
            // Empty input, as judged by GlobalStringUtils.isEmpty, comes back as null, so callers
            // only need a null check; email() and message() follow the same rule.
            if (GlobalStringUtils.isEmpty(s))
                s = null;
            return s;
        }

        public String email() {
            // empty email allowed
            String s = email.getText().toString();
            if (GlobalStringUtils.isEmpty(s))
                s = null;
            return s;
        }

        public String country() {
            // country allowed to be null
            Configuration conf = context.getResources().getConfiguration();
            // Returns the locale's country code, or null when the configuration or its locale is
            // missing.
            return conf != null && conf.locale != null ? conf.locale.getCountry() : null;
        }

        public String message() {
            // empty message allowed
            String s = message.getText().toString();
            if (GlobalStringUtils.isEmpty(s))
                s = null;
            return s;
        }
    }

}
