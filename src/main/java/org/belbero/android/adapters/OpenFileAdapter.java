/*
 * Lists files and folders as single text rows, each with an alternating stripe and an icon chosen
 * by file type.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.belbero.android.R;

public class OpenFileAdapter extends ArrayAdapter<File>{

	private ArrayList<File> fItems;
	private int ViewResourceId;
	private LayoutInflater mInflater;

	/**
	 * The row resource must inflate to a TextView, because getView casts the row root to one.
	 */
	public OpenFileAdapter(Context context, int textViewResourceId, ArrayList<File> fileList) {
		super(context, textViewResourceId, fileList);
		this.fItems = fileList;
		ViewResourceId = textViewResourceId;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
		View v = convertView; 
		TextView text;
		if (v == null) { 
			v = mInflater.inflate(ViewResourceId, null); 
			text = (TextView)v; 
		}
		else
			text = (TextView)v;
		
		File f = fItems.get(position);
		if(text != null) {
			String s_name = f.getName(); 
			// Even rows get the white stripe and odd rows the grayed one.
			if (position % 2 == 0) {
				text.setBackgroundResource(R.drawable.list_color_white);
			} else {
				text.setBackgroundResource(R.drawable.list_color_grayed);
			}

			text.setText(s_name);
				
			// Folders get the folder icon, other names ending in zip in any letter case get the
			// archive icon, and everything else gets the image icon.
			String ext = s_name.toLowerCase(Locale.US);
			if(f.isDirectory()) {
				text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder, 0, 0, 0);
			} else 
				if (ext.endsWith("zip")) {
					text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_archive_file, 0, 0, 0);
				} else {
					text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image_file, 0, 0, 0);
				}
		} 

		return v; 
	} 
}
