/*
 * Shows the share held in the static shareItem as a list header and loads its replies into the
 * list below. showDialog must store the item before starting the activity, because onCreate reads
 * it. onCreate then builds the header, fetches the comments asynchronously and fills the adapter
 * when they arrive. The image fetcher follows the activity's pause, resume and destroy.
 */
package org.belbero.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.belbero.android.R;
import org.belbero.android.adapters.CommentsView;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.items.CommentItem;
import org.belbero.android.items.ShareItem;
import org.belbero.android.items.ShareViewHolder;
import org.welvovan.android.bitmap.ImageFetcher;

/**
 * Shows one feed share with all its replies below it.
 */
public class ShareDetailsActivity extends SecondActivity {
    /**
     * The share to show, handed over by showDialog.
     */
    static ShareItem shareItem;

    ImageFetcher imageFetcher;
    CommentsView adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ShareItem item = shareItem;
        // The static field is empty when the activity starts without showDialog or after the
        // process was restarted. The screen then closes at once and imageFetcher stays null, hence
        // the null checks below.
        if (item == null) {
            finish();
            return;
        }
        imageFetcher = mApp.getImageFetcher(mActivity);

        View header = View.inflate(mActivity, R.layout.feed_item, null);
        // Refresh requests on this holder re-bind the header to the same item.
        ShareViewHolder holder = new ShareViewHolder(mApp, mActivity, imageFetcher, null, header) {
            @Override
            public void notifyDataSetChanged() {
                set(item);
            }
        };
        holder.set(item);
        holder.expand.setVisibility(View.GONE);
        holder.reply.setVisibility(View.GONE);

        ListView list = new ListView(mActivity);
        setContentView(list);
        // The header is added before setAdapter, which older ListView versions require.
        list.addHeaderView(header);
        adapter = new CommentsView(mActivity, item);
        list.setAdapter(adapter);

        mApp.socialSync.asyncLoadComments(item, null, item.id, null, new AsyncHelper.OnWorkResult() {
            @Override
            public void onResult(Object result) {
                // The reply can arrive after the screen has begun closing; it is then dropped. A
                // null result leaves the list empty.
                if (isFinishing())
                    return;
                adapter.clear();
                if (result != null)
                    adapter.addComments((List<CommentItem>) result);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (imageFetcher != null) {
            imageFetcher.setExitTasksEarly(true);
            imageFetcher.flushCache();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (imageFetcher != null)
            imageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageFetcher != null)
            imageFetcher.closeCache();
    }

    public static void showDialog(FragmentActivity activity, ShareItem item) {
        shareItem = item;
        Intent intent = new Intent(activity.getApplicationContext(), ShareDetailsActivity.class);
        intent.putExtra(KEY_ANIM_APPEAR, true);
        activity.startActivity(intent);
        startAnim(activity, intent);
    }
}
