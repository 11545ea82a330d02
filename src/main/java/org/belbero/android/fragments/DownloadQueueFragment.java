/*
 * Shows the download service's task queue with per-task cancel, a pause/resume toggle and
 * cancel-all. The tasks list is shared with the adapter and refilled in place from the service by
 * refillItems, while updateCtrl syncs the top bar and the pause label with the service's static
 * state. A broadcast receiver, registered in onCreateView and unregistered in onDestroyView,
 * updates progress rows in place or triggers a full refill.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.adapters.DownloadQueueAdapter;
import org.belbero.android.items.ServiceTask;

public class DownloadQueueFragment extends Fragment {
	private LinearLayout layoutTop;
	private Button btnPause;
	private ListView itemsList;
	/**
	 * The adapter holds this same list, so refilling it in place and notifying is enough to
	 * redraw.
	 */
	ArrayList<ServiceTask> tasks = new ArrayList<>();
	private DownloadQueueAdapter adapterQueue;
	private Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View mContentView = inflater.inflate(R.layout.download_queue_fragm, null);
		assert mContentView != null;
		mContentView.setDrawingCacheEnabled(false);
		mActivity = getActivity();

		adapterQueue = new DownloadQueueAdapter(mActivity, R.layout.download_queue_row, tasks, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row's cancel view carries its ServiceTask as the tag; the task is cancelled
				// by its manga and chapter ids.
				final ServiceTask task = (ServiceTask) v.getTag();
				DownloadService.cancelTask(mActivity, task.mangaId, task.chapterId);
				adapterQueue.notifyDataSetChanged();
			}
		});
		itemsList = (ListView) mContentView.findViewById(R.id.lv_tasks);
		itemsList.setAdapter(adapterQueue);

		layoutTop = (LinearLayout) mContentView.findViewById(R.id.download_queue_layout);
		btnPause = (Button) mContentView.findViewById(R.id.download_queue_pause);
		Button btnCancelAll = (Button) mContentView.findViewById(R.id.download_queue_cancel);

		btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the global pause flag, then relabels the button from the new value.
				DownloadService.DownloadingPause = !DownloadService.DownloadingPause;
				updateCtrl();
			}
		});
		btnCancelAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadService.cancelAllTask(mActivity);
				updateCtrl();
			}
		});

		// The filter is built when the fragment is constructed; the receiver registered here is
		// paired with the unregister in onDestroyView.
		filter.addAction("DOWNLOAD_FINISH");
		filter.addAction("DOWNLOAD_PROGRESS");
		mActivity.registerReceiver(reciever, filter);
		return mContentView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resyncs the list and controls with the service each time the fragment returns to the
		// foreground.
		refillItems();
		updateCtrl();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mActivity != null)
			mActivity.unregisterReceiver(reciever);
	}

	void refillItems() {
		DownloadService.fillTasksList(tasks);
		adapterQueue.notifyDataSetChanged();
		// An empty queue hides the list entirely.
		itemsList.setVisibility(tasks.size() > 0 ? View.VISIBLE : View.GONE);
	}

	final IntentFilter filter = new IntentFilter();
	BroadcastReceiver reciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean needRefresh = true;
			if ("DOWNLOAD_PROGRESS".equals(action)) {
				// A missing id yields the Long.MAX_VALUE default, which skips the row lookup and
				// leads to a full refresh; ids are matched against chapterId.
				long taskId = intent.getLongExtra("id", Long.MAX_VALUE);
				if (taskId != Long.MAX_VALUE) {
					// Progress of a known task only updates its row; an unknown task triggers a full refresh
					for (ServiceTask task : tasks)
						if (task.chapterId == taskId) {
							task.maxProgress = intent.getIntExtra("MAX", 0);
							task.progress = intent.getIntExtra("PROGRESS", 0);
							adapterQueue.notifyDataSetChanged();
							needRefresh = false;
							break;
						}
				}
			} else if ("DOWNLOAD_FINISH".equals(action))
				needRefresh = true;
			if (needRefresh) {
				refillItems();
				updateCtrl();
			}
		}
	};

	private void updateCtrl() {
		// With zero tasks in the service the top bar is hidden; while paused the button offers
		// resume, otherwise pause.
		layoutTop.setVisibility(DownloadService.sizeTasks() > 0 ? View.VISIBLE : View.GONE);
		btnPause.setText(DownloadService.DownloadingPause ? R.string.resume : R.string.pause);
	}
}
