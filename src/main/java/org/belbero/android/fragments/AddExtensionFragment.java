/*
 * Lists extension packages installed on the device in a dialog and lets the user register one with
 * the app's parser collection. A loader queries activities answering the extension check action
 * and turns each into ExtensionParser objects. Where a registered parser has the same global URI,
 * that parser is used instead, so such entries show as added. Choosing an unadded entry asks for
 * confirmation and then either adds it at once or, when the extension has a prefs action, opens
 * that activity and adds it on a confirm broadcast. Two footer rows offer adding by link and a
 * Play Store search.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.helpers.ThemeHelper;
import org.belbero.android.parser.ExtensionParser;
import org.belbero.android.parser.ParserItems;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.parser.ParserClass;

public class AddExtensionFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<AddExtensionFragment.WrapExtension>> {


    private ApplicationEx app;
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ThemeHelper.setTheme(this, inflater);

        contentView = inflater.inflate(R.layout.add_extention, null);

        app = (ApplicationEx) getActivity().getApplication();

        getDialog().setTitle(R.string.add_extension);

        ListView list = (ListView) contentView.findViewById(R.id.list_exts);
        adapter = new ExtensionAdapter(getActivity());


        // Both footer rows reuse the get_more layout; this one has its text replaced, while the
        // second keeps the layout's own text.
        final View addByLink = inflater.inflate(R.layout.get_more, null);
        assert addByLink != null;
        addByLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddFromLinkFragment.show(getActivity());
            }
        });
        TextView getMoreText = (TextView) addByLink.findViewById(R.id.get_more_text);
        getMoreText.setText(R.string.add_from_link);



        View getMore = inflater.inflate(R.layout.get_more, null);
        assert getMore != null;
        getMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.searchInGooglePlay(getActivity(), "BelbeRo Extension");
            }
        });
        // Footers are added before setAdapter because ListView on older Android releases rejects
        // addFooterView once an adapter is set.
        list.addFooterView(addByLink);
        list.addFooterView(getMore);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final WrapExtension extent = adapter.getItem(i);
                // An entry counts as added when it wraps a parser the app already holds (see
                // exists), so it is not offered again.
                if (extent.exists()) {
                    Toast.makeText(getActivity(), R.string.extension_already_added, Toast.LENGTH_LONG).show();
                } else {
                    AppUtils.showYesNoDialog(
                            getActivity(),
                            getString(R.string.add_extension),
                            getString(R.string.add_extension_text),
                            null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Without a prefs action the extension is added directly and
                                    // the list is redrawn so the row turns gray. Otherwise the
                                    // prefs string is used as an intent action, the content URI is
                                    // passed as "extension_uri", and the parser is kept in
                                    // requestedExtension until the confirm broadcast arrives.
                                    if (GlobalStringUtils.isEmpty(extent.extension.prefs)) {
                                        app.Parsers.addExtension(extent.extension);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        requestedExtension = extent.extension;
                                        Intent intent = new Intent(extent.extension.prefs);
                                        intent.putExtra("extension_uri", extent.extension.contentUri);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }

                                }
                            }, null
                    );
                }
            }
        });

        // initLoader alone does not start an AsyncTaskLoader that has no onStartLoading of its
        // own, so forceLoad starts the background query.
        getLoaderManager().initLoader(0, null, this).forceLoad();
        // The receiver is registered each time the view is created and removed in onDestroyView,
        // keeping the two calls paired.
        getActivity().registerReceiver(receiver, new IntentFilter("org.welvovan.mangawatchman.CONFIRM"));
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    private ExtensionParser requestedExtension;
    /**
     * Adds the extension remembered from the last prefs launch when the confirm broadcast arrives;
     * the intent's contents are not read, and nothing is added if no prefs launch has happened.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (requestedExtension != null) {
                app.Parsers.addExtension(requestedExtension);
                adapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<ArrayList<WrapExtension>> onCreateLoader(int id, Bundle bundle) {
        // The empty-view state begins when loading is requested and ends in onLoadFinished.
        ViewHelper.beginSetEmptyView(contentView);
        return new LoaderExtensions(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<WrapExtension>> loader, ArrayList<WrapExtension> extensions) {
        ViewHelper.endSetEmptyView(contentView);

        // Each load result replaces the adapter contents completely.
        adapter.clear();
        for (WrapExtension e: extensions) {
            adapter.add(e);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<WrapExtension>> loader) {

    }


    static class ViewHolder {
        TextView text;
        TextView link;
        TextView lang;
        ImageView logo;
    }

    private ExtensionAdapter adapter;
    static class ExtensionAdapter extends ArrayAdapter<WrapExtension> {

        LayoutInflater inflater;
        public ExtensionAdapter(Context context) {
            super(context, 0, new ArrayList<WrapExtension>());
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            WrapExtension ext = getItem(position);

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.catalog_row, null);
                holder = new ViewHolder();
                holder.text=(TextView)convertView.findViewById(R.id.catalog_text);
                holder.link=(TextView)convertView.findViewById(R.id.catalog_link);
                holder.lang=(TextView)convertView.findViewById(R.id.catalog_lang);
                holder.logo=(ImageView)convertView.findViewById(R.id.catalog_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.text.setText(ext.getTitle());
            holder.link.setText(ext.getLink());
            holder.lang.setText(ext.getLang());

            // Gray text marks extensions already registered; black marks those that can still be
            // added.
            if (ext.exists()) {
                holder.text.setTextColor(Color.GRAY);
                holder.link.setTextColor(Color.GRAY);
                holder.lang.setTextColor(Color.GRAY);
            } else {
                holder.text.setTextColor(Color.BLACK);
                holder.link.setTextColor(Color.BLACK);
                holder.lang.setTextColor(Color.BLACK);
            }

            // The extension loads its own logo; a null extension leaves the image as it was,
            // including any logo from a recycled row.
            ext.loadLogo(holder.logo);
            return convertView;
        }
    }

    /**
     * Wraps a possibly null parser so rows can still show placeholder text.
     */
    public static class WrapExtension {
        ExtensionParser extension;
        public WrapExtension(ExtensionParser extension) {
            this.extension = extension;
        }
        public String getTitle() {
            return extension != null ? extension.title : "<Unknown extention>";
        }
        public String getLink() {
            return extension != null ? extension.getPublicCatalog() : "<Unknown extention>";
        }
        public String getLang() {
            return extension != null ? extension.getLanguage() : "<Unknown extention>";
        }
        public boolean exists() {
            // A parser whose id is Long.MAX_VALUE is treated as not registered. Because the loader
            // swaps in the app's registered parser when URIs match, this decides both the gray
            // color and whether a tap offers to add it.
            return extension != null && extension.id != Long.MAX_VALUE;
        }
        public void loadLogo(ImageView image) {
            if (extension != null) {
                extension.loadLogo(image);
            }
        }
    }

    static class LoaderExtensions extends AsyncTaskLoader<ArrayList<WrapExtension>> {

        Activity activity;
        ParserItems exists;

        public LoaderExtensions(Activity activity) {
            super(activity);
            this.activity = activity;
            // The app's current parsers are gathered into a separate ParserItems in the
            // constructor, on the calling thread, and loadInBackground only reads that collection.
            ApplicationEx app = (ApplicationEx)activity.getApplication();
            exists = new ParserItems(app);
            exists.addAll(app.Parsers);
        }

        @Override
        public ArrayList<WrapExtension> loadInBackground() {
            final PackageManager pm = activity.getPackageManager();
            assert pm != null;

            Intent installedTTSIntent = new Intent();
            installedTTSIntent.setAction("belbero.extension.CHECK_EXTENTIONS");


            ArrayList<WrapExtension> result = new ArrayList<WrapExtension>();
            ArrayList<ExtensionParser> parsers = new ArrayList<ExtensionParser>();

            // pkgAppsList contains the installed activities that answer the extension check intent.
            final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(installedTTSIntent, 0);
            for (ResolveInfo info : pkgAppsList) {
                // Each matched activity is handed the shared parsers list to fill; the loop below
                // works only from that list.
                ExtensionParser.newExtensionParser(activity, info, parsers);
            }

            for (ExtensionParser p : parsers) {
                // When the app already holds an ExtensionParser for the same URI, that registered
                // instance is shown instead of the new one; a match of another type, or no match,
                // keeps the new parser.
                ParserClass exist = exists.getParserByGlobalUri(p.getParserUri());
                if (exist instanceof ExtensionParser) {
                    result.add(new WrapExtension((ExtensionParser)exist));
                } else {
                    result.add(new WrapExtension(p));
                }
            }
            return result;
        }
    }

    /**
     * Shows the dialog under the tag "AddExtension" in the activity's support fragment manager.
     */
    static public void showDialog(FragmentActivity activity) {
        AddExtensionFragment dialog = new AddExtensionFragment();
        dialog.show(activity.getSupportFragmentManager(), "AddExtension");
    }

}
