/*
 * Adapts a two-level comment thread for a list view by flattening it: each top-level comment in
 * comments is one row, followed by one row for each of its r.getCount() replies. getCount,
 * getItem, getItemViewType and getView all walk the same list with the same position arithmetic,
 * so they must stay in step. Rows share one layout bound through ViewHolder, and reply rows differ
 * only by left padding and a hidden expand button. The reply, delete and expand buttons use shared
 * listeners that read the CommentItem from the button's tag, call app.socialSync asynchronously
 * with the button disabled, update the in-memory items on success and then refresh the adapter.
 * When built with a parent item, comments is that parent's own items list, so changes here are
 * changes to the parent.
 */
package org.belbero.android.adapters;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.fragments.ConversationFragment;
import org.belbero.android.items.BaseFeedItem;
import org.belbero.android.items.CommentItem;
import org.welvovan.common.AppUtils;

public class CommentsView extends BaseAdapter{
    private static final String TAG = "CommentsView";

    /**
     * View type ids. The list view needs them in 0..getViewTypeCount()-1, and itemTypes holds
     * exactly these two, giving a count of 2.
     */
    public final int TYPE_FIRST_LEVEL = 0;
    public final int TYPE_SECOND_LEVEL = 1;

    final List<CommentItem> comments;
    FragmentActivity activity;
    BaseFeedItem parent;
    private final ApplicationEx app;
    int[] itemTypes = {TYPE_FIRST_LEVEL, TYPE_SECOND_LEVEL};
    boolean flagBusy = false;
    /**
     * Reference to this adapter for the anonymous listener and callback classes below, which call
     * notifyDataSetChanged through it.
     */
    CommentsView adapter = this;

    /**
     * Without a parent the comments start empty, and the comparator sorts newest first.
     */
    public CommentsView(FragmentActivity activity) {
        this.activity = activity;
        app = (ApplicationEx) activity.getApplication();
        comments = new ArrayList<CommentItem>();
    }

    /**
     * With a parent, comments aliases parent.items (created if null), so adds, removes and sorts
     * here change the parent's list in place, and the comparator sorts oldest first. A null parent
     * behaves like the one-argument constructor.
     */
    public CommentsView(FragmentActivity activity, BaseFeedItem parent) {
        this.activity = activity;
        app = (ApplicationEx) activity.getApplication();
        this.parent = parent;
        if (parent == null){
            comments = new ArrayList<CommentItem>();
        } else {
            if (parent.items == null){
                parent.items = new ArrayList<CommentItem>();
            }
            comments = parent.items;
        }
    }

    public void clear(){
        comments.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends and then re-sorts the whole list by date, so the order of the argument does not
     * matter. Duplicates are not filtered.
     */
    public void addComments(List<CommentItem> items) {
        comments.addAll(items);
        Collections.sort(comments, commentItemComparator);
        notifyDataSetChanged();
    }

    public void addComment(CommentItem comment) {
        comments.add(comment);
        Collections.sort(comments, commentItemComparator);
        notifyDataSetChanged();
    }

    /**
     * Compares dateLong with Double.compare and flips the sign when there is no parent. Example:
     * dates 10 and 20 give -1, so with a parent 10 comes first; without one the result becomes 1
     * and 20 comes first. parent is read at compare time, not when the comparator is built.
     */
    Comparator<CommentItem> commentItemComparator = new Comparator<CommentItem>() {
        @Override
        public int compare(CommentItem lhs, CommentItem rhs) {
            int r = Double.compare(lhs.dateLong, rhs.dateLong);
            if (parent == null){
                r *= -1;
            }
            return r;
        }
    };

    // Flattened list: each top-level comment is followed by its replies
    @Override
    public Object getItem(int position) {
        // Trace with A having 2 replies and B none: positions 0, 1, 2 and 3 map to A, A reply 0, A
        // reply 1 and B. For position 3, A's block has count 3 and 3 < 3 fails, so position drops
        // to 0 and B is returned. A position past the end returns null.
        CommentItem result = null;
        for (CommentItem r : comments){
            if (position == 0){
                result = r;
                break;
            }
            // Size of this comment's block, itself plus its replies. Position 0 of the block was
            // handled above, so position - 1 indexes the replies.
            int count = r.getCount() + 1;
            if (position < count){
                result = r.getItem(position - 1);
                break;
            }
            position -= count;
        }
        return result;
    }

    @Override
    public int getCount() {
        // Must equal the number of positions getItem and getView can resolve: one row per
        // top-level comment plus one per reply.
        int count = 0;
        for (CommentItem r : comments){
            count += r.getCount() + 1;
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return itemTypes.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays -1 for a position past the end, which is the value of
        // Adapter.IGNORE_ITEM_VIEW_TYPE, so such a row is not recycled.
        int result = -1;
        for (int i = 0; i < comments.size(); i++){
            CommentItem r = comments.get(i);
            if (position == 0){
                result = TYPE_FIRST_LEVEL;
                break;
            }
            // This is the same walk as getItem, but it steps past the top-level row first, so
            // position then indexes the replies directly.
            position--;
            int count = r.getCount();
            if (position < count){
                result = TYPE_SECOND_LEVEL;
                break;
            }
            position -= count;
        }
        return result;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }
    /**
     * Every row, reply rows included, is reported enabled, so each can receive clicks.
     */
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        for (int i = 0; i < comments.size(); i++){
            CommentItem r = comments.get(i);
            if (position == 0){
                // Passes the top-level index i, not the flattened position.
                result = getViewFirstLevelComment(r, i, convertView);
                break;
            }
            position--;
            int count = r.getCount();
            if (position < count){
                // Here position is the reply's index within r, after the top-level row and all
                // earlier blocks were subtracted.
                result = getViewSecondLevelComment(r, r.getItem(position), position, convertView);
                break;
            }
            position -= count;
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the flattened positions, so a row's id changes whenever rows are added or
        // removed before it.
        return position;
    }

    /**
     * Caches a row's child views and the CommentItem currently bound to it. One holder is created
     * per inflated row and kept as the row's tag.
     */
    public static class ViewHolder{
        public final FragmentActivity activity;
        public final BaseFeedItem parent;
        public final View contentView;
        public final TextView user;
        public final TextView text;
        public final TextView replyCount;
        public final TextView date;
        public final View reply;
        public final View delete;
        public final View expand;

        public ViewHolder(FragmentActivity activity, final View contentView, BaseFeedItem parent) {
            this.activity = activity;
            this.parent = parent;
            this.contentView = contentView;
            user = (TextView) contentView.findViewById(R.id.user_name);
            text = (TextView) contentView.findViewById(R.id.text_message);
            date = (TextView) contentView.findViewById(R.id.date_share);
            replyCount = (TextView) contentView.findViewById(R.id.reply_count);
            reply = contentView.findViewById(R.id.reply_button);
            delete = contentView.findViewById(R.id.delete);
            expand = contentView.findViewById(R.id.expand);

            // A long press on the whole row opens ConversationFragment's dialog for whichever item
            // set bound last.
            contentView.setOnLongClickListener(onOpenClickListener);
        }

        CommentItem current;

        View.OnLongClickListener onOpenClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean result = false;
                // Before the first set there is nothing to show, so the long press is not
                // consumed.
                if (current == null){
                    return result;
                }
                ConversationFragment.showDialog(activity, current);
                result = true;
                return result;
            }
        };

        /**
         * Read on each set. Once it is true, every later bind hides the reply, delete and expand
         * buttons.
         */
        public boolean hideButtons = false;

        public void hideButtons(){
            hideButtons = true;
        }

        /**
         * Binds item to the row and sets each button's tag to item, so the adapter's shared click
         * listeners know which comment was pressed. Expand is enabled only when replyCount is
         * above zero, and it is hidden when the holder was made for a parent item.
         */
        public void set(final CommentItem item){
            current = item;
            user.setText(item.feed.name);
            text.setText(item.text != null ? item.text : "");
            date.setText(DateFormat.getMediumDateFormat(activity).format(item.date));
            if (item.replyCount > 0){
                replyCount.setText(item.replyCount + " replies");
                replyCount.setVisibility(View.VISIBLE);
                expand.setEnabled(true);
            } else {
                // INVISIBLE keeps the label's space in the layout, unlike GONE.
                replyCount.setVisibility(View.INVISIBLE);
                expand.setEnabled(false);
            }
            reply.setTag(item);
            delete.setTag(item);
            expand.setTag(item);
            if (hideButtons){
                reply.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                expand.setVisibility(View.GONE);
            } else {
                if (parent != null){
                    expand.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Asks for reply text in a dialog and posts it. A reply to a reply is attached to the
     * top-level comment (rp is ri.parent when there is one), so the thread stays two levels deep.
     * ri, and for a nested reply also its parent, gets replyCount incremented.
     */
    View.OnClickListener onReplyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final CommentItem ri = (CommentItem) v.getTag();
            if (ri != null){
                final View replyLayout = View.inflate(activity, R.layout.reply_field, null);
                AppUtils.showYesNoDialog(
                        activity,
                        "Reply",
                        "Please enter reply message",
                        replyLayout, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final EditText replyEdit = (EditText) replyLayout.findViewById(R.id.reply_edit);
                                BaseFeedItem rp = ri.parent != null ? ri.parent : ri;
                                // The button stays disabled until asyncReply calls back, so a
                                // second tap cannot send the same reply again meanwhile.
                                v.setEnabled(false);
                                app.socialSync.asyncReply(replyEdit.getEditableText().toString(), rp, ri, new AsyncHelper.OnWorkResult() {
                                    @Override
                                    public void onResult(Object result) {
                                        v.setEnabled(true);
                                        // A null result leaves counts and lists untouched, and
                                        // only the button is re-enabled.
                                        if (result != null){
                                            ri.replyCount++;
                                            if (ri.parent == null){
                                                ri.addComment((CommentItem) result);
                                            } else {
                                                ri.parent.replyCount++;
                                                ri.parent.addComment((CommentItem) result);
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }, null
                );
            }
        }
    };

    /**
     * Inflates comment_item and wires the three shared listeners only for a new row. A recycled
     * convertView already carries its ViewHolder and listeners, so only set runs.
     */
    View getViewFirstLevelComment(CommentItem ri, int position, View convertView){
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.comment_item, null);
            holder = new ViewHolder(activity, convertView, parent);
            convertView.setTag(holder);
            holder.reply.setOnClickListener(onReplyClickListener);
            holder.delete.setOnClickListener(onDeleteClickListener);
            holder.expand.setOnClickListener(onExapndClickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // otherwise, grab the cached references
        }

        holder.set(ri);

        return convertView;
    }

    /**
     * After confirmation, deletes the tagged comment remotely. A top-level item goes through
     * asyncRemoveShare and is removed from comments. A reply goes through asyncRemoveComment, is
     * removed from its parent's items, and the parent's replyCount is decremented. Local state
     * changes only when the callback's result is Boolean true.
     */
    View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final CommentItem ri = (CommentItem) v.getTag();
            if (ri != null){
                AppUtils.showYesNoDialog(
                        activity,
                        app.getString(R.string.msg_remove_reply_title),
                        app.getString(R.string.msg_remove_reply_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                v.setEnabled(false);
                                if (ri.parent == null){
                                    app.socialSync.asyncRemoveShare(ri, new AsyncHelper.OnWorkResult() {
                                        @Override
                                        public void onResult(Object result) {
                                            v.setEnabled(true);
                                            if (result instanceof Boolean && (boolean)result){
                                                comments.remove(ri);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                } else {
                                    app.socialSync.asyncRemoveComment(ri, new AsyncHelper.OnWorkResult() {
                                        @Override
                                        public void onResult(Object result) {
                                            v.setEnabled(true);
                                            if (result instanceof Boolean && (boolean)result){
                                                BaseFeedItem rp = ri.parent;
                                                if (rp != null){
                                                    rp.items.remove(ri);
                                                    rp.replyCount--;
                                                }
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            }
                        });
            }
        }
    };

    /**
     * Toggles a comment's replies, with getExpanded() three-state. Null means the replies were
     * never loaded, so they are fetched with asyncLoadComments and appended before expanding. True
     * collapses. False expands again only if items is non-null, without fetching.
     */
    View.OnClickListener onExapndClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final CommentItem rp = (CommentItem) v.getTag();
            if (rp == null){
                return;
            }
            if (rp.getExpanded() != null){
                if (rp.getExpanded()){
                    rp.setExpanded(false);
                    adapter.notifyDataSetChanged();
                } else {
                    if (rp.items != null){
                        rp.setExpanded(true);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // Disabling the button keeps a repeated tap from starting a second load while
                // getExpanded() is still null.
                v.setEnabled(false);
                app.socialSync.asyncLoadComments(rp, null, rp.id, null, new AsyncHelper.OnWorkResult() {
                    @Override
                    public void onResult(Object result) {
                        v.setEnabled(true);
                        if (result != null){
                            List<CommentItem> items = (List<CommentItem>)result;
                            rp.setExpanded(true);
                            rp.addComments(items);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };

    /**
     * Reply rows reuse the top-level layout and binding, then indent 40 pixels on the left
     * (setPadding takes pixels) and hide the expand button, so replies cannot be expanded.
     */
    View getViewSecondLevelComment(CommentItem comment, CommentItem ri, int position, View convertView){
        View convertView2 = getViewFirstLevelComment(ri, position, convertView);
        convertView2.setPadding(40, convertView2.getPaddingTop(), convertView2.getPaddingRight(), convertView2.getPaddingBottom());
        ((ViewHolder)convertView2.getTag()).expand.setVisibility(View.GONE);
        return convertView2;
    }
}
