/*
 * Builds stand-alone views that look like preference rows, each inflated from its own layout with
 * a title and summary. A checkbox row keeps its state in value through a change listener; a list
 * row opens a single-choice dialog when tapped and stores the id of the chosen entry in value.
 * Callers add layout to their own view tree and read value themselves; nothing here writes to
 * stored preferences.
 */
package org.belbero.android.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.belbero.android.R;

public class FakePrefsHelper {

    public static class BaseFakePref {

        public final ViewGroup layout;
        public final TextView title, summary;

        BaseFakePref(View layout, String t, String s) {
            this.layout = (ViewGroup) layout;

            // Both layouts must contain pref_title and pref_summary text views, or the setText
            // calls below fail.
            title = (TextView) layout.findViewById(R.id.pref_title);
            summary = (TextView) layout.findViewById(R.id.pref_summary);

            title.setText(t);
            summary.setText(s);
        }

        /**
         * Greys out title and summary along with the row itself; subclasses extend this to their
         * own controls.
         */
        public void setEnabled(boolean newVal) {
            title.setEnabled(newVal);
            summary.setEnabled(newVal);
            layout.setEnabled(newVal);
        }

    }

    public static class CheckBoxFakePref extends BaseFakePref {
        public boolean value;
        public CheckBox check;

        public CheckBoxFakePref(Activity activity, String title, String summary, boolean init) {
            super(activity.getLayoutInflater().inflate(R.layout.prefs_checkbox, null), title, summary);
            value = init;
            init();
        }

        public CheckBoxFakePref(Activity activity, int title, int summary, boolean init) {
            super(activity.getLayoutInflater().inflate(R.layout.prefs_checkbox, null),
                    activity.getString(title), activity.getString(summary));
            value = init;
            init();
        }

        /**
         * value is assigned before init so the box starts in that state; from then on the listener
         * keeps value in step with every toggle, whether by the user or by code.
         */
        void init() {
            check = (CheckBox) layout.findViewById(R.id.pref_check);
            check.setChecked(value);

            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    value = isChecked;
                }

            });
        }

        @Override
        public void setEnabled(boolean newVal) {
            super.setEnabled(newVal);
            check.setEnabled(newVal);
        }

        /**
         * Goes through the CheckBox, so the change listener updates value as well.
         */
        public void setChecked(boolean newVal) {
            check.setChecked(newVal);
        }
    }

    public static class ListFakePref extends BaseFakePref {

        public String value;
        /**
         * itemsIds and itemsStr are parallel: the label at index i stands for the id at index i,
         * and the dialog lists itemsStr but stores itemsIds.
         */
        public String[] itemsStr, itemsIds;
        Activity activity;

        /**
         * Changes value only; the summary text and any open dialog are not refreshed.
         */
        public void setItem(String value) {
            this.value = value;
        }

        public ListFakePref(Activity activity, String title, String summary, String[] itemsIds, String[] itemsStr) {
            super(activity.getLayoutInflater().inflate(R.layout.prefs_listbox, null), title, summary);
            this.activity = activity;
            this.itemsIds = itemsIds;
            this.itemsStr = itemsStr;
            init();
        }

        public ListFakePref(Activity activity, int title, int summary, String[] itemsIds, String[] itemsStr) {
            super(activity.getLayoutInflater().inflate(R.layout.prefs_listbox, null),
                    activity.getString(title), activity.getString(summary));
            this.activity = activity;
            this.itemsIds = itemsIds;
            this.itemsStr = itemsStr;
            init();
        }

        private void init() {
            layout.setBackgroundResource(R.drawable.button_items_back);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog();
                }
            });
        }

        public void showDialog() {
            // Preselects the entry whose id equals value; a null or unknown value leaves current
            // at -1, so no entry is checked. With ids {"a","b"} and value "b", index 1 is
            // preselected.
            int current = -1;
            for (int i = 0; i < itemsIds.length; i++) {
                String item = itemsIds[i];
                if (item.equals(value)) {
                    current = i;
                    break;
                }
            }

            AlertDialog dlg = new AlertDialog.Builder(activity).setTitle(title.getText().toString())
                    .setSingleChoiceItems(itemsStr, current, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing an entry stores its id and closes the dialog at once; the
                            // summary keeps its old text.
                            if (which >= 0)
                                value = itemsIds[which];
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.close_caption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Close leaves value unchanged.
                            dialog.dismiss();
                        }
                    })
                    .create();
            dlg.show();

        }

    }
}
