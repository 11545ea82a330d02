/*
 * Shows a dialog for browsing the folders of a ContentBrowser and choosing a file or a whole
 * folder. Each folder loads in the background in OpenDirAsyncTask, which makes up to two attempts
 * and sorts the result, and endOpenDir then fills the list and sets up the add panel. Tapping a
 * folder loads it, tapping a file closes the dialog and reports openFile, and the add panel
 * reports openManga for the folder on screen. The browser, listener and resultListner fields must
 * be set before the dialog is shown, as openManga does, because onCreateView uses them right away.
 */
package org.belbero.android.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.adapters.WrapFilesAdapter;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;

public class OpenDialog extends DialogFragment {

	FragmentActivity activity;
	ApplicationEx app;

	protected long parserId;
	protected OnOpenResultListener resultListner;
	protected OnOpenDialogListener listener;

	protected ContentBrowser browser;

	/**
	 * When null, the first load asks the browser for its start folder instead.
	 */
	protected WrapFile startFolder;


	/**
	 * Backs the list adapter and is refilled in place on each load, so the adapter keeps the same
	 * list.
	 */
	private ArrayList<WrapFile> files = new ArrayList<>();
	private WrapFilesAdapter adapter;
	private OpenDirAsyncTask opener;
	private View clickView;

	private TextView clickText;
	/**
	 * The most recently loaded folder, which the add panel reports.
	 */
	private WrapDir currentWrapDir;

	View contentView;
	View loadingView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a running load when the dialog is destroyed. Setting opener to null means a
		// later onCancelled of that task fails its opener == this check and does not touch views
		// that are gone.
		if(opener != null && opener.getStatus() == AsyncTaskEx.Status.RUNNING)
			opener.cancel(true);
		opener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity = getActivity();
		app = (ApplicationEx)activity.getApplication();

		contentView = inflater.inflate(R.layout.opendialog, null);
		assert contentView != null;

		// The browser must also be a ParserClass, as its title becomes the dialog title.
		getDialog().setTitle(((ParserClass)browser).title);

		clickView = contentView.findViewById(R.id.layout_add_cast);
		clickText = (TextView)contentView.findViewById(R.id.text_add_cast);

		ListView list = (ListView) contentView.findViewById(R.id.list_files);

		adapter = new WrapFilesAdapter(activity, files);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				WrapFile file = (WrapFile) adapter.getItem(position);
				if(file.isDir()) {
					beginOpenDir(file);
				} else {
					dismiss();
					resultListner.openFile(file);
				}
			}
		});

		// Hidden until the first folder has loaded and the listener has decided on the panel.
		clickView.setVisibility(View.GONE);
		clickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				resultListner.openManga(parserId, currentWrapDir);
			}
		});

		if (startFolder != null)
			beginOpenDir(startFolder);
		else
			beginOpenDir(null);


		return contentView;
	}

	void beginOpenDir(WrapFile folder) {
		// A tap that comes while a load is running is ignored, so only one task loads at a time.
		if (opener == null || opener.getStatus() != AsyncTaskEx.Status.RUNNING) {
			loadingView = contentView.findViewById(R.id.view_loading);
			loadingView.setVisibility(View.VISIBLE);
			opener = new OpenDirAsyncTask(browser, listener.getWrapFileListener());
			opener.execute(new WrapFile[]{folder});
		}
	}
	/**
	 * A null result means every load attempt failed. The dialog then
	 * reports cancel and closes.
	 */
	void endOpenDir(WrapDir result) {

		loadingView.setVisibility(View.GONE);
		files.clear();
		// Clears the old list before either branch, so a failed load leaves nothing stale behind.
		if(result == null) {
			Toast.makeText(app, "Some kind of problems!", Toast.LENGTH_LONG).show();
			resultListner.cancel();
			dismiss();
		} else {
			currentWrapDir = result;
			files.addAll(result.files);
			adapter.notifyDataSetChanged();

			// Stays true when the panel is hidden, so only a visible panel can be disabled.
			boolean enable = true;

			boolean isVisible = listener.onShowAddPanel(result);
			if(isVisible) {
				enable = listener.onEnabledAddPanel(result);
				String text = listener.getOpenPanelName(result);
				clickText.setText(text);
			}
			clickView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			clickView.setEnabled(enable);
			// A disabled panel is drawn in gray and an enabled one in black.
			clickText.setTextColor(enable ? Color.BLACK : Color.GRAY);
			clickText.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	class OpenDirAsyncTask extends AsyncTaskEx<WrapFile, Void, WrapDir> {

		final ContentBrowser browser;
		final ContentBrowser.OnWrapFileListener onWrapFileListener;

		public OpenDirAsyncTask(ContentBrowser browser, ContentBrowser.OnWrapFileListener onWrapFileListener) {
			this.browser = browser;
			this.onWrapFileListener = onWrapFileListener;
		}

		@Override
		protected WrapDir doInBackground(WrapFile... params) {
			// Takes exactly one folder, and a null folder is replaced by the browser's start
			// folder.
			if(params.length != 1)
				return null;

			if(params[0] == null)
				params[0] = browser.getStartDir();

			// two attempts to load the directory
			for(int i = 0; i < 2; i++) {
				try {
					// A null result and an exception both count as a failed attempt, and after the
					// second failure null is returned.
					WrapDir result = browser.getFromUri(params[0], onWrapFileListener);
					if(result != null) {
						result.sort();
						return result;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(WrapDir result) {
			super.onPostExecute(result);
			endOpenDir(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Only the task that is still current reports, and it reports a failure, which closes
			// the dialog.
			if (opener == this)
				endOpenDir(null);
		}
	}


	/**
	 * Fills in a new dialog and shows it. The listener built here hides the add panel at the root
	 * "/" and in any folder that has no subfolders. It labels the panel "Add " plus the folder's
	 * name, so a folder named "Vol 1" gives "Add Vol 1".
	 */
	public static void openManga(FragmentActivity activity, ContentBrowser parser, long parserId, final OnOpenResultListener resultListner) {
		final ApplicationEx app = (ApplicationEx)activity.getApplication();
		OpenDialog openDialog = new OpenDialog();
		OpenDialog md = openDialog;
		md.parserId = parserId;
		md.browser = parser;
		md.resultListner = resultListner;
		md.listener = new OnOpenDialogListener() {

			@Override
			public boolean onShowAddPanel(WrapDir dir) {
				if(dir.dir.getFileName().equals("/")) return false;

				for(WrapFile file : dir.files) {
					if(file.isDir())
						return true;
				}
				return false;
			}

			@Override
			public boolean onEnabledAddPanel(WrapDir dir) {
				return true;
			}

			@Override
			public String getOpenPanelName(WrapDir dir) {
				return "Add " + dir.dir.getName();
			}

			@Override
			public ContentBrowser.OnWrapFileListener getWrapFileListener() {
				return new ContentBrowser.OnWrapFileListener() {

					@Override
					public boolean onFileAdd(String info) {
						return false;
					}
				};
			}
		};
		md.show(activity.getSupportFragmentManager(), "OpenManga");
	}


	//---- events ---
	public interface OnOpenResultListener {

		void cancel();

		void openFile(WrapFile file);

		void openManga(long parserId, WrapDir dir);
	}

	/**
	 * Supplies the rules for the add panel and the listener handed to each folder load.
	 */
	public interface OnOpenDialogListener {
		boolean onShowAddPanel(WrapDir dir);

		boolean onEnabledAddPanel(WrapDir dir);

		String getOpenPanelName(WrapDir dir);

		ContentBrowser.OnWrapFileListener getWrapFileListener();
	}
}
