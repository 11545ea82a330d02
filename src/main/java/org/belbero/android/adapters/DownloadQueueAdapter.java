/*
 * Shows the download queue in a list: each row shows a ServiceTask's chapter title, a percentage
 * progress bar and its getDownloading() text, plus a close button. Rows are inflated once, with
 * their child views cached in a ViewHolder kept as the row's tag, and recycled rows are rebound by
 * position. The close button runs the caller's listener and carries the row's task as its tag.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.belbero.android.R;
import org.belbero.android.items.ServiceTask;

public class DownloadQueueAdapter extends ArrayAdapter<ServiceTask> {
	private static final String TAG = "DownloadingAdapter";
	public final ArrayList<ServiceTask> tasks;
	private final View.OnClickListener onClickListener;
	private LayoutInflater mInflater;

	/**
	 * tasks and the ArrayAdapter are handed the same queue list, and l becomes the click listener
	 * of every row's close button.
	 */
	public DownloadQueueAdapter(Context context, int textViewResourceId, ArrayList<ServiceTask> queue, final View.OnClickListener l) {
		super(context, textViewResourceId, queue);
		tasks = queue;
		onClickListener = l;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.download_queue_row, null);
			holder = new ViewHolder();

			holder.layoutRow = (LinearLayout) convertView.findViewById(R.id.download_queue_row_layout);
			holder.textTitle = (TextView) convertView.findViewById(R.id.tv_task_title);
			holder.textDownloading = (TextView) convertView.findViewById(R.id.tv_task_downloading);
			holder.buttonClose = (ImageButton) convertView.findViewById(R.id.bt_task_close);
			holder.progressDownloading = (ProgressBar) convertView.findViewById(R.id.pb_task_downloading);
			// Percentages are computed below, so the bar's range is fixed at 0..100.
			holder.progressDownloading.setMax(100);

			holder.buttonClose.setOnClickListener(onClickListener);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The queue can shrink after the list view has read the count. In that case a refresh is
		// requested and the row is returned unbound.
		if (tasks.size() <= position){
			notifyDataSetChanged();
			return convertView;
		}
		ServiceTask currentTask = tasks.get(position);
		// The close listener is shared by all rows, so it learns which task to act on from this
		// tag, which is rebound on every call.
		holder.buttonClose.setTag(currentTask);

		// Even positions get the white background and odd ones the grayed one, giving alternating
		// stripes.
		if (position % 2 == 0) {
			holder.layoutRow.setBackgroundResource(R.drawable.list_color_white);
		} else {
			holder.layoutRow.setBackgroundResource(R.drawable.list_color_grayed);
		}

		holder.textTitle.setText(currentTask.chapterTitle);

		// Integer percent: progress 30 of 120 gives 3000 / 120 = 25. A maxProgress of 0 leaves it
		// at 0 instead of dividing by zero. progress * 100 is int arithmetic, so it must fit in an
		// int.
		int progress = 0;
		if (currentTask.maxProgress != 0){
			progress = currentTask.progress * 100 / currentTask.maxProgress;
		}
		holder.progressDownloading.setProgress(progress);
		holder.textDownloading.setText(currentTask.getDownloading());

		return convertView;
	}

	static class ViewHolder {
		LinearLayout layoutRow;
		TextView textTitle;
		TextView textDownloading;
		ImageButton buttonClose;
		ProgressBar progressDownloading;
	}
}
