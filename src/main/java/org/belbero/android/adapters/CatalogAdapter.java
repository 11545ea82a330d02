/*
 * Binds a list of ParserClass catalog entries to reusable catalog rows, each showing a title, an
 * uppercased language, a public catalog link and a logo. Rows are shaded in alternating bands that
 * depend on the column count. A null entry renders as a "more" row with its other fields blank.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.belbero.android.R;
import org.belbero.android.parser.ExtensionParser;
import org.welvovan.mangawatchman.parser.ParserClass;

public class CatalogAdapter extends ArrayAdapter<ParserClass> {
    private static final String TAG = "CatalogAdapter";

    private LayoutInflater mInflater;
    /**
     * When set to 2, shading alternates in pairs of rows; any other value alternates single rows.
     */
    public int collumns = 1;
    private ArrayList<ParserClass> pItems;

    public CatalogAdapter(Context context, ArrayList<ParserClass> pItems) {
        super(context, 0, pItems);
        this.pItems = pItems;
        // "layout_inflater" is the string value of Context.LAYOUT_INFLATER_SERVICE.
        this.mInflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ParserClass pi;
        pi = pItems.get(position);

        ViewHolder holder;
        boolean grayed;

        // A recycled row already carries its ViewHolder as a tag, so views are looked up only when
        // a new row is inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.catalog_row, null);
            holder = new ViewHolder();

            holder.layout = (ViewGroup) convertView.findViewById(R.id.catalog_row_layout);
            holder.title = (TextView) convertView.findViewById(R.id.catalog_text);
            holder.lang = (TextView) convertView.findViewById(R.id.catalog_lang);
            holder.link = (TextView) convertView.findViewById(R.id.catalog_link);
            holder.logo = (ImageView) convertView.findViewById(R.id.catalog_img);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (collumns == 2) {
            // With two columns, positions 0 and 1 are gray, 2 and 3 white, and 4 and 5 gray again,
            // so both cells of a grid row share a shade. With one column, even positions are gray.
            int n = position % 4;
            grayed = (n == 0 || n == 1);
        } else {
            grayed = (position % 2 == 0);
        }

        if (grayed) {
            holder.layout.setBackgroundResource(R.drawable.list_color_grayed);
        } else {
            holder.layout.setBackgroundResource(R.drawable.list_color_white);
        }

        if (pi != null) {
            holder.title.setText(pi.title);
            String lang = pi.getLanguage();
            // A null language is shown as an empty label rather than failing on toUpperCase.
            if (lang == null) lang = "";
            holder.lang.setText(lang.toUpperCase());

            holder.title.setTextColor(0xff000000);
            holder.link.setTextColor(0xff000000);

            String s_link = pi.getPublicCatalog();
            holder.link.setText(s_link);

            // A positive imageId is a bundled drawable; otherwise only ExtensionParser entries
            // load a logo, and other parsers show no image.
            if (pi.imageId > 0) {
                holder.logo.setTag(null);
                holder.logo.setImageResource(pi.imageId);
            } else {
                if (pi instanceof ExtensionParser) {
                    ExtensionParser ext = (ExtensionParser) pi;
                    ext.loadLogo(holder.logo);
                } else {
                    holder.logo.setTag(null);
                    holder.logo.setImageBitmap(null);
                }
            }
        } else {
            // A null entry becomes the "more" row, and every field is reset because the view may
            // be recycled from a filled row.
            holder.title.setText(R.string.const_more);
            holder.lang.setText("");
            holder.link.setText("");
            holder.logo.setImageBitmap(null);
            holder.title.setTextColor(0xff000000);
            holder.link.setTextColor(0xff000000);
        }

        return convertView;
    }

    public static class ViewHolder {
        public TextView lang;
        public ImageView logo;
        public TextView title;
        public TextView link;
        public ViewGroup layout;
    }
}
