/*
 * Shows a short-lived banner that tells the reader the page direction. makeReadDirLayout inflates
 * and adds the banner, initCtrl picks its icons and text, and the banner removes itself after
 * three seconds.
 */
package org.belbero.android.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belbero.android.R;

public class ReadDirHelper {
	public static void makeReadDirLayout(final ViewGroup layout, LayoutInflater inflater, boolean toRightToLeft, boolean isVertical) {
        final View readDirLayout = inflater.inflate(R.layout.layout_read_dir, null);

        initCtrl(readDirLayout,toRightToLeft,isVertical);

        layout.addView(readDirLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Posted on the parent layout, so the removal runs after 3000 ms. Calling this again adds
        // a second banner with its own timer.
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                layout.removeView(readDirLayout);
            }
        }, 3000);
	}
	
	static void initCtrl(View v, boolean toRightToLeft, boolean isVertical) {
		
		TextView text = (TextView)v.findViewById(R.id.text_read_dir);
		
		ImageView imageLeftToRight = (ImageView)v.findViewById(R.id.image_left_to_right);
		ImageView imageRightToLeft = (ImageView)v.findViewById(R.id.image_right_to_left);
		
		// Vertical mode ignores toRightToLeft: it reuses the left-to-right image with a down arrow
		// and hides the other image.
		if(isVertical) {
			imageLeftToRight.setImageResource(R.drawable.ic_down_white);
			imageRightToLeft.setVisibility(View.INVISIBLE);
			text.setText(R.string.reading_dir_up_to_down);
		} else {
			if(toRightToLeft) {
				imageLeftToRight.setVisibility(View.INVISIBLE);
				text.setText(R.string.reading_dir_right_to_left);
			} else {
				imageRightToLeft.setVisibility(View.INVISIBLE);
				text.setText(R.string.reading_dir_left_to_right);
			}
		}
	}

}
