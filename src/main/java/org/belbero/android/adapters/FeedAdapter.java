/*
 * Shows a feed of shared items as list rows and turns taps on a row's parts into screens, dialogs
 * and replies. getView inflates a row only when none is recycled, wraps it in a view holder and
 * attaches the click listeners once; every call then rebinds the holder to the item at that
 * position. The listeners find their ShareItem from the clicked view's tag when the click happens,
 * so one listener serves any item a recycled row later shows. The item list is shared with the
 * holder and the base adapter. Item changes made by the holder or by a finished reply refresh the
 * whole list through this adapter.
 */
package org.belbero.android.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.MangaInfoActivity;
import org.belbero.android.activity.ShareDetailsActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.fragments.GrantBadgeFragment;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ShareItem;
import org.belbero.android.items.ShareViewHolder;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;

public class FeedAdapter extends ArrayAdapter<ShareItem> {
    final ApplicationEx app;
    final FragmentActivity activity;
    ImageFetcher imageFetcher;
    final List<ShareItem> items;
    final LayoutInflater inflater;
    /**
     * Holds this adapter so the anonymous listeners and the inner holder class can call
     * notifyDataSetChanged on it, because inside them a bare this is the listener or the holder.
     */
    final FeedAdapter adapter;
    Drawable heart, heartEmpty;

    public FeedAdapter( FragmentActivity activity, ImageFetcher imageFetcher, List<ShareItem> objects) {
        super(activity, 0, objects);
        adapter = this;
        app = (ApplicationEx)(activity.getApplication());
        this.activity = activity;
        this.items = objects;
        this.imageFetcher = imageFetcher;
        inflater = activity.getLayoutInflater();
        heart = app.getResources().getDrawable(R.drawable.ic_heart);
        heartEmpty = app.getResources().getDrawable(R.drawable.ic_heart_empty);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads from the same list given to the base adapter, so positions line up with the count
        // it reports.
        ShareItem item = items.get(position);
        ShareViewHolder holder;
        // Listeners are bound only for a newly inflated row; a recycled row already has them and
        // only needs set() below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_item, null);
            holder = new ShareViewHolderItems(app,activity,imageFetcher,items,convertView);

            holder.expand.setOnClickListener(onExpandClickListener);

            holder.reply.setOnClickListener(onReplyClickListener);

            holder.mangaHolder.contentView.setOnClickListener(onMangaClickListener);
            holder.chapterHolder.contentView.setOnClickListener(onChapterClickListener);
            holder.achieveHolder.contentView.setOnClickListener(onAchieveClickListener);

            convertView.setTag(holder);
        } else {
            // A recycled row carries its holder in the tag stored when it was first inflated.
            holder = (ShareViewHolder) convertView.getTag();
        }

        // Runs for both new and recycled rows, so every row shows the item at its current
        // position.
        holder.set(item);
        return convertView;
    }


    /**
     * Holder whose notifyDataSetChanged forwards to the enclosing adapter, so any change the
     * holder makes to an item redraws the list.
     */
    public class ShareViewHolderItems extends ShareViewHolder {

        public ShareViewHolderItems(ApplicationEx app, Activity activity, ImageFetcher imageFetcher, List<ShareItem> items, View convertView) {
            super(app,activity,imageFetcher,items,convertView);
        }

        @Override
        public void notifyDataSetChanged() {
            adapter.notifyDataSetChanged();
        }
    }

    View.OnClickListener onMangaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // A click with no item tag, or on an item that is not manga content, does nothing.
            ShareItem item = (ShareItem)v.getTag();
            if ( item != null && item.isMangaContent() ) {
                MangaInfoActivity.startInfoActivity(activity, "http://reader.example/manga/" + item.mhash());
            }
        }
    };

    View.OnClickListener onChapterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ShareItem item = (ShareItem)v.getTag();
            if ( item != null && item.isChapterContent() ) {
                // Builds a MangaItem and ChapterItem from the item's JSON content, with the
                // chapter stored in the temp directory. The store path is the temp directory and
                // chash joined with no separator added, so a temp dir of "/tmp/" and chash "ab12"
                // give "/tmp/ab12".
                String tempDir = StorageHelper.TempDir;
                try {
                    MangaItem m = new MangaItem();
                    m.parserId = item.content.getLong("parserId");
                    m.mhash = item.mhash();
                    m.setDirectory(tempDir);

                    ChapterItem c = new ChapterItem(m.mhash);
                    c.chash = item.chash();
                    c.setTitle(item.content.getString("title"));
                    c.setLinkDir(item.content.getString("link"));
                    c.setStoreDir(tempDir+c.chash);
                    WatchActivity.readThisChapter(activity,m,c);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    View.OnClickListener onAchieveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ShareItem item = (ShareItem)v.getTag();
            if ( item != null && item.isAchieveContent() ) {
                // The dialog's comment text stays empty unless the user object has a name.
                // getJSONObject throws when content has no "user" key, and then no dialog is shown
                // at all.
                String commnet="";
                try {
                    JSONObject obj = item.content.getJSONObject("user");
                    if ( obj != null && obj.has("name") )
                        commnet = obj.getString("name");
                    GrantBadgeFragment.showDialog(activity,item.achievementTitle(),null,commnet,item.achievementImageUrl200(),item.achievementImage(app),null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    View.OnClickListener onReplyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Final so the dialog and async callbacks created below can still reach the clicked
            // item.
            final ShareItem item = (ShareItem)v.getTag();
            if (item != null) {
                // A new reply field is inflated on every click, so no text is carried over from an
                // earlier reply.
                final View replyLayout = View.inflate(activity, R.layout.reply_field, null);
                AppUtils.showYesNoDialog(activity, "Reply", "Please enter reply message", replyLayout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disables the reply button while the send is in flight so a second tap
                        // cannot post the same reply twice.
                        v.setEnabled(false);
                        EditText e = (EditText)replyLayout.findViewById(R.id.reply_edit);
                        app.socialSync.asyncReply(e.getEditableText().toString(),item,null,new AsyncHelper.OnWorkResult(){
                            @Override
                            public void onResult(Object res) {
                                // The button is enabled again on every outcome, but the local
                                // reply count only grows when the result is non-null.
                                v.setEnabled(true);
                                if ( res != null ) {
                                    item.replyCount++;
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                },null);

            }
        }
    };

    View.OnClickListener onExpandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Opens the details dialog for the tagged item, or does nothing when the tag is null.
            ShareItem item = (ShareItem)v.getTag();
            if ( item != null )
                ShareDetailsActivity.showDialog(activity,item);
        }
    };
}
