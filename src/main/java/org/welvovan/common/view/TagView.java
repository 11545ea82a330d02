package org.welvovan.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * One word of a TagCloudLayout.
 */
public class TagView extends TextView {
	TagCloudLayout.TagInfo tagInfo;

	public TagView(Context context) {
		super(context);
	}

	public void setTagInfo(TagCloudLayout.TagInfo tagInfo) {
		this.tagInfo = tagInfo;
		setText(tagInfo.text);
		setScale(1f);
	}

	/**
	 * scale runs from 0 (the lightest tag) to 1 (the heaviest): 14sp grey to 30sp dark blue.
	 */
	void setScale(float scale) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + 16 * scale);
		setTextColor(Color.rgb(Math.round(0x90 * (1 - scale)), Math.round(0x90 * (1 - scale)), Math.round(0x90 + 0x50 * scale)));
	}
}
