/*
 * Shows a dialog for one conversation: a source item (a share or a comment) loaded from fromLink,
 * the target comment loaded from toLink, a box for replying to the target and a button that loads
 * all of its replies into a list. onCreateView reads both links from the fragment arguments,
 * builds the header views and wires the two buttons, then calls loadStaff. loadStaff fetches both
 * links in the background and, on success, fills the header, reveals the hidden controls and
 * creates the adapter. The static showDialog methods derive the two links and store them as
 * arguments through putLinks.
 */
package org.belbero.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.adapters.CommentsView;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.items.BaseFeedItem;
import org.belbero.android.items.CommentItem;
import org.belbero.android.items.DirectMessage;
import org.belbero.android.items.InnLink;
import org.belbero.android.items.ShareItem;
import org.belbero.android.items.ShareViewHolder;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;

public class ConversationFragment extends DialogFragment {
	static final String TAG = "ConversationFragment";
	/**
	 * Keys under which putLinks stores the two links and onCreateView reads them back.
	 */
	private static final String ARG_FROM_LINK = "fromLink";
	private static final String ARG_TO_LINK = "toLink";

	/**
	 * Set only by loadStaff's result: fromShare or fromComment, never both, depending on the
	 * source item's type, plus toComment; until then all three are null.
	 */
	CommentItem fromComment;
	ShareItem fromShare;
	CommentItem toComment;
	String fromLink;
	String toLink;

	private ShareViewHolder fromShareView;
	private CommentsView.ViewHolder fromReplyView;
	private CommentsView.ViewHolder toReplyView;
	private View replyLayout;
	private ListView listView;

	/**
	 * Created only in loadStaff's result callback; the reply and load-replies handlers write into
	 * it.
	 */
	CommentsView adapter;

	private Button loadAllReplies;

	ApplicationEx app;
	FragmentActivity activity;
	ImageFetcher imageFetcher;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		activity = getActivity();
		Bundle args = getArguments();
		// The arguments bundle replaces any directly assigned fields, so the links always come
		// from what putLinks stored.
		if (args != null) {
			fromLink = args.getString(ARG_FROM_LINK);
			toLink = args.getString(ARG_TO_LINK);
		}
		app = (ApplicationEx)activity.getApplication();
		imageFetcher = app.getImageFetcher(activity);

		View contentView = View.inflate(activity, R.layout.conversation, null);
		fromShareView = new ShareViewHolder(app, activity, imageFetcher, null, contentView.findViewById(R.id.from_share)){
			@Override
			public void notifyDataSetChanged() {
				// Redraws only once the source share has been loaded.
				if (fromShare != null)
					set(fromShare);
			}

			@Override
			public void set(ShareItem info) {
				super.set(info);
				// The share is shown for display only inside the dialog, so its expand and reply
				// controls are hidden after every set.
				expand.setVisibility(View.GONE);
				reply.setVisibility(View.GONE);
				expand.setVisibility(View.GONE);
			}
		};
		fromReplyView = new CommentsView.ViewHolder(activity, contentView.findViewById(R.id.from_reply), null);
		toReplyView = new CommentsView.ViewHolder(activity, contentView.findViewById(R.id.to_reply), null);
		replyLayout = contentView.findViewById(R.id.reply_layout);
		// Both comment headers are display only, so their action buttons are removed.
		fromReplyView.hideButtons();
		toReplyView.hideButtons();
		loadAllReplies = (Button) contentView.findViewById(R.id.load_replies);
		loadAllReplies.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fetches the replies to toComment and replaces the list contents with them; a
				// null result leaves the list empty. The button stays GONE until loadStaff
				// succeeds, so toComment and adapter are set by the time it can be clicked.
				app.socialSync.asyncLoadComments(toComment, null, null, toComment.id, new AsyncHelper.OnWorkResult() {
					@Override
					public void onResult(Object result) {
						adapter.clear();
						if (result != null)
							adapter.addComments((List) result);
					}
				});
			}
		});
		final EditText replyEdit = (EditText) replyLayout.findViewById(R.id.reply_edit);
		final View replySubmit = replyLayout.findViewById(R.id.reply_submit);
		replySubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input and button stay disabled while the request runs and are re-enabled in the
				// result callback whatever the outcome, which blocks double submission.
				AppUtils.setEnableds(false, replyEdit, replySubmit);
				BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
					@Override
					public Object doWork() {
						CommentItem result = null;
						// Posts the text as a reply to toComment, passing its parent chain; the
						// new local comment is parented to fromShare when there is one, otherwise
						// to fromComment.
						JSONObject ret = app.mw7sync.client.social.reply(replyEdit.getText().toString(), toComment.id, null, null, null, toComment.getParents());
						try {
							if (ret != null)
								result = new CommentItem(fromShare != null ? fromShare : fromComment, ret);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return result;
					}
				}, new AsyncHelper.OnWorkResult() {
					@Override
					public void onResult(Object result) {
						AppUtils.setEnableds(true, replyEdit, replySubmit);
						if (result != null) {
							replyEdit.setText("");
							adapter.addComment((CommentItem) result);
						} else
							Toast.makeText(activity.getApplicationContext(), R.string.toast_process_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		loadStaff();
		listView = new ListView(activity);
		// The whole conversation layout becomes the list header, so loaded replies scroll below
		// it.
		listView.addHeaderView(contentView);
		return listView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending image work is told to stop early and the cache is flushed while paused; onResume
		// lifts the stop and onDestroy closes the cache.
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		imageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		imageFetcher.closeCache();
	}

	private void loadStaff() {
		// Everything stays hidden until the load succeeds, which keeps the reply and load-replies
		// controls unreachable while toComment and adapter are still null.
		AppUtils.setVisibility(View.GONE, fromShareView.contentView, fromReplyView.contentView, toReplyView.contentView, replyLayout, loadAllReplies, replyLayout);
        BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
			@Override
			public Object doWork() {
				BaseFeedItem[] ret = null;
				BaseFeedItem itemFrom = null;
				try {
					JSONObject res = app.mw7sync.client.social.link(fromLink);
					if (res != null) {
						// The kind of link decides the source item's type; a link that is neither
						// kind leaves itemFrom null.
						if (InnLink.isShareLink(fromLink))
							itemFrom = new ShareItem(res);
						else if (InnLink.isReplyLink(fromLink))
							itemFrom = new CommentItem(null, res);
					}

					res = app.mw7sync.client.social.link(toLink);
					BaseFeedItem itemTo;
					if (res != null) {
						// The array order {to, from} is what onResult indexes. If toLink gives no
						// result, or a JSONException is thrown, ret stays null and nothing is
						// shown.
						itemTo = new CommentItem(itemFrom, res);
						ret = new BaseFeedItem[]{itemTo, itemFrom};
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return ret;
			}
		}, new AsyncHelper.OnWorkResult() {
			@Override
			public void onResult(Object result) {
				if (result != null) {
					BaseFeedItem[] objects = (BaseFeedItem[])result;
					CommentItem to = (CommentItem)objects[0];
					BaseFeedItem from = objects[1];
					// A null source, as with an unrecognised link kind, falls to the return below,
					// so the dialog stays empty.
					if (from instanceof ShareItem) {
						fromShare = (ShareItem) from;
						fromShareView.contentView.setVisibility(View.VISIBLE);
						fromShareView.set(fromShare);
					}
					else if (from instanceof CommentItem) {
						fromComment = (CommentItem) from;
						fromReplyView.contentView.setVisibility(View.VISIBLE);
						fromReplyView.set(fromComment);
					}
					else
						return;

					toComment = to;
					AppUtils.setVisibility(View.VISIBLE, toReplyView.contentView, replyLayout, loadAllReplies, replyLayout);
					toReplyView.set(toComment);
					// The adapter gets fromShare, which is null when the conversation starts from
					// a comment.
					adapter = new CommentsView(activity, fromShare);
					listView.setAdapter(adapter);
				}
			}
		});
	}

	static boolean alreadyShowed;

	public static void showDialog(FragmentActivity fragmentActivity, DirectMessage directMessage) {
		// Nothing is shown while alreadyShowed is set.
		if (alreadyShowed)
			return;
		ConversationFragment df = new ConversationFragment();
		df.fromLink = directMessage.fromLink;
		df.toLink = directMessage.toLink;
		putLinks(df);
		df.show(fragmentActivity.getSupportFragmentManager(), TAG);
	}

	public static void showDialog(FragmentActivity fragmentActivity, CommentItem commentItem) {
		if (alreadyShowed)
			return;
		ConversationFragment df = new ConversationFragment();
		// A comment that answers reply X starts from the link to X; a comment without replyId
		// starts from its parent share. The target is always the comment itself.
		if (commentItem.replyId != null)
			df.fromLink = InnLink.getLinkToReply(commentItem.replyId);
		else
			df.fromLink = commentItem.getParentShare();
		df.toLink = InnLink.getLinkToReply(commentItem.id);
		putLinks(df);
		df.show(fragmentActivity.getSupportFragmentManager(), TAG);
	}

	/**
	 * Copies the links into the arguments bundle, which onCreateView reads and which the framework
	 * keeps when it recreates the fragment.
	 */
	private static void putLinks(ConversationFragment df) {
		Bundle args = new Bundle();
		args.putString(ARG_FROM_LINK, df.fromLink);
		args.putString(ARG_TO_LINK, df.toLink);
		df.setArguments(args);
	}
}
