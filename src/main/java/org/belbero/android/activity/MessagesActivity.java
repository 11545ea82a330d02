/*
 * Lists the signed-in user's direct messages, newest first, and opens a conversation dialog for
 * the message that is tapped. Users who are not signed in leave immediately. loadMessageTo fetches
 * a JSON array off the main thread, turns each entry into a DirectMessage and sorts the list. The
 * result callback then swaps the new list into the field the adapter wraps. MessagesAdapter and
 * ViewHolder render each row, reusing recycled views.
 */
package org.belbero.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.R;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.fragments.ConversationFragment;
import org.belbero.android.items.DirectMessage;

public class MessagesActivity extends SecondActivity {

	private ListView listView;

	MessagesAdapter adapter;

	/**
	 * This single list instance backs the adapter and is read by the click handler, so it is
	 * updated in place and never reassigned.
	 */
	final ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!mApp.mw7sync.isAuth()) {
			finish();
			return;
		}

		setContentView(R.layout.messages);

		listView = (ListView) findViewById(android.R.id.list);

		adapter = new MessagesAdapter(mActivity, messages);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes messages directly, because the adapter shows that same list in
				// the same order.
				DirectMessage comment = messages.get(position);
				ConversationFragment.showDialog(mActivity, comment);
			}
		});

		loadMessageTo();
	}

	void loadMessageTo() {
		BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
			@Override
			public Object doWork() {

				JSONArray collection = mApp.mw7sync.client.social
						.messages(true);

				// A null response gives a null result, and onResult then leaves the list as it
				// was.
				if (collection == null) {
					return null;
				}

				ArrayList<DirectMessage> lst = new ArrayList<DirectMessage>();

				for (int i = 0; i < collection.length(); i++) {
					try {
						JSONObject obj = collection.getJSONObject(i);

						DirectMessage feed = new DirectMessage(obj);
						lst.add(feed);
					} catch (JSONException e) {
						// A malformed message is skipped; the others are still returned.
						e.printStackTrace();
					}
				}

				// newest first
				Collections.sort(lst, new Comparator<DirectMessage>() {
					@Override
					public int compare(DirectMessage lhs,
							DirectMessage rhs) {
						// Arguments are swapped to sort in descending order; for example, with lhs
						// at 100 and rhs at 200, compare returns 1, so the newer rhs comes first.
						return Double.compare(rhs.dateLong, lhs.dateLong);
					}
				});

				return lst;
			}
		}, new AsyncHelper.OnWorkResult() {

			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object result) {
				// The callback can arrive after the user has left the screen; in that case the
				// adapter is not touched.
				if (mActivity.isFinishing())
					return;
				if (result != null) {
					ArrayList<DirectMessage> lst = (ArrayList<DirectMessage>) result;
					// Clearing and refilling, instead of assigning a new list, keeps the adapter
					// bound to the list it was built with before it is told to redraw.
					messages.clear();
					messages.addAll(lst);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public static void start(FragmentActivity context) {
		Intent i = new Intent(context.getApplicationContext(),
				MessagesActivity.class);
		i.putExtra("anim_appear", true);
		context.startActivity(i);
		SecondActivity.startAnim(context, i);
	}

	public static class ViewHolder {

		final Context context;

		final View contentView;

		public final TextView date;

		public final TextView fromUserName;

		public final TextView text;

		public ViewHolder(Context context, View contentView) {
			this.context = context;
			this.contentView = contentView;

			fromUserName = (TextView) contentView.findViewById(R.id.user_name);
			text = (TextView) contentView.findViewById(R.id.text_message);
			date = (TextView) contentView.findViewById(R.id.date_share);
		}

		public void set(DirectMessage value) {
			this.text.setText(value.text);
			this.fromUserName.setText(value.fromFeed.name);

			// Uses the device's medium date format, so only the date is shown and no time of day.
			this.date.setText(DateFormat.getMediumDateFormat(context).format(
					value.dateLong));
		}
	}

	public static class MessagesAdapter extends ArrayAdapter<DirectMessage> {

		public MessagesAdapter(final Context context,
				final List<DirectMessage> objects) {
			// Resource id 0 is enough because getView inflates R.layout.message itself and never
			// uses the default row layout.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final DirectMessage item = this.getItem(position);
			ViewHolder holder;
			// A new row view gets a holder stored in its tag; a recycled row reuses that holder
			// and skips the findViewById lookups.
			if (view == null) {
				view = View.inflate(this.getContext(), R.layout.message, null);
				holder = new ViewHolder(this.getContext(), view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.set(item);

			return view;
		}
	}
}
