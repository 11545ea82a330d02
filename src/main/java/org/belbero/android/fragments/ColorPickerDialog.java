/*
 * Shows the palette as a grid of square swatches and reports the tapped one. showColorPickerDialog
 * passes the current colour through both a field and the arguments, and the listener through a
 * field only. onCreateView reads the colour back from the arguments, so the tick survives a
 * recreation. The listener is then null, and a tap just closes the dialog.
 */
package org.belbero.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import org.belbero.android.helpers.MaterialPalette;

/**
 * A grid of the MaterialPalette colours, one hue a row; a tap reports the colour and closes it. The
 * current colour is ticked.
 */
public class ColorPickerDialog extends AnimDialogFragment {
    static final String TAG = "ColorPickerDialog";

    int currentColor;
    OnColorChoiceListener listener;

    public interface OnColorChoiceListener {
        void onChoice(String name, int color);
    }

    public static void showColorPickerDialog(FragmentActivity activity, int currentColor, OnColorChoiceListener listener) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.currentColor = currentColor;
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putInt("currentColor", currentColor);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null)
            currentColor = getArguments().getInt("currentColor", currentColor);
        // 40 dp in pixels, e.g. 80 px at density 2.0.
        final int size = Math.round(40 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(MaterialPalette.palettes.get(0).length);
        // Resource id 0 is never inflated because getView is overridden.
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), 0, MaterialPalette.allColors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView swatch = (TextView) convertView;
                if (swatch == null) {
                    swatch = new TextView(getContext());
                    swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    swatch.setGravity(Gravity.CENTER);
                    swatch.setTextColor(Color.WHITE);
                }
                // The tick compares full ARGB values. parseColor of "#FF0000" gives 0xFFFF0000, so
                // a currentColor without full alpha, such as 0x00FF0000, is never ticked.
                int color = Color.parseColor(getItem(position));
                swatch.setBackgroundColor(color);
                // Swatch views are recycled, so the text is set every time, clearing any old tick.
                swatch.setText(color == currentColor ? "\u2713" : "");
                return swatch;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the colour string itself; it is reported as the name and also parsed
                // into the colour.
                String name = (String) parent.getItemAtPosition(position);
                if (listener != null)
                    listener.onChoice(name, Color.parseColor(name));
                dismiss();
            }
        });
        return grid;
    }
}
