/*
 * Lists WrapFile entries as single text rows showing each file's name. Rows are inflated from
 * simple_text_item once and then recycled, with a small holder stored in the view tag so the text
 * view lookup happens only on inflation.
 */
package org.belbero.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.belbero.android.R;
import org.welvovan.mangawatchman.items.WrapFile;

public class WrapFilesAdapter extends ArrayAdapter<WrapFile> {
    LayoutInflater inflater;

    public WrapFilesAdapter(Activity activity, ArrayList<WrapFile> imageUrls) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(activity, 0, imageUrls);
        inflater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem reads from the backing list passed to the constructor.
        WrapFile wrapFile = getItem(position);

        HolderView holderView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.simple_text_item, null);
            holderView=new HolderView();
            holderView.text=(TextView)convertView.findViewById(android.R.id.text1);
            convertView.setTag(holderView);
        } else {
            holderView=(HolderView)convertView.getTag();
        }
        holderView.text.setText(wrapFile.getName());
        return convertView;
    }

    private static class HolderView {
        TextView text;
    }

}
