/*
 * Shows how much disk space each manga's download folder takes, with the largest first, and lets
 * the user open a manga or delete its files from a context menu on each row. Rows are built once
 * from the application's public manga list into the shared items list, which the CastAdapter wraps
 * directly. A background AsyncTask then walks each folder to count files and sum bytes, redrawing
 * the list after each row, and at the end writes the total and sorts the rows. After a deletion
 * that reports a change, the same task runs again for just that one row.
 */
package org.belbero.android.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.MangaHostActivity;
import org.belbero.android.helpers.DeleteFilesTask;
import org.belbero.android.items.MangaItem;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;
import org.welvovan.mangawatchman.parser.ParserClass;

import yuku.iconcontextmenu.IconContextMenu;

public class SpaceManagerFragment extends Fragment {
    ApplicationEx app;
    ImageFetcher imageFetcher;
    View contentView;
    CastAdapter adapter;
    /**
     * The adapter wraps this very list, so filling or sorting it changes the rows once
     * notifyDataSetChanged is called.
     */
    ArrayList<MangaSpaceItem> items = new ArrayList<>();
    IconContextMenu contextMenu;

    /**
     * Only the most recent size task is kept here; each initItems call replaces it.
     */
    AsyncTask<MangaSpaceItem, Void, Long> asyncTask;
    private ListView list;
    private TextView textSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationEx) getActivity().getApplication();
        imageFetcher = app.getImageFetcher(getActivity());
   }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fetcher is taken once in onCreate, flushed in onPause and closed here.
        imageFetcher.closeCache();
        if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
            asyncTask = null;
        asyncTask = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.profile_space_manager, null);
        assert contentView != null;

        textSize = (TextView) contentView.findViewById(R.id.text_size);
        list = (ListView) contentView.findViewById(R.id.list_casts);
        adapter = new CastAdapter(getActivity(), items, imageFetcher);
        list.setAdapter(adapter);
        // initItems needs adapter and textSize to be set already, and initContext needs list, so
        // these calls come last.
        initItems(null);
        initContext();

        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, which turns early exit off again.
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        imageFetcher.setExitTasksEarly(false);
    }

    private DeleteFilesTask deleteFilesTask;

    // Largest folders first
    static Comparator<MangaSpaceItem> mangaSpaceItemComparator =  new Comparator<MangaSpaceItem>() {
		public int compare(MangaSpaceItem item1, MangaSpaceItem item2) {
			return (-1) * Long.valueOf(item1.size).compareTo(item2.size);
		}
	};

    @SuppressWarnings("unchecked")
	private void initItems(MangaSpaceItem item) {
    	if (items.size() == 0) {
    		items.clear();
            ArrayList<MangaItem> mangas = new ArrayList<>();
            app.globalData.getPublicMangaList(mangas);
            for (MangaItem manga: mangas) {
                items.add(new MangaSpaceItem(manga, app.Parsers.getParserByLocalId(manga.parserId)));
            }
            adapter.notifyDataSetChanged();
    	}

		asyncTask = new AsyncTask<MangaSpaceItem, Void, Long>() {
			protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
				adapter.notifyDataSetChanged();
			};

			@Override
			protected Long doInBackground(MangaSpaceItem... params) {
				for (MangaSpaceItem item: params) {
					item.calcFolderSize();
					publishProgress();
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// The total sums every row, not just the ones measured in this run, so a
				// single-row rerun still reports the space of all folders.
				Long res = 0L;
				for (MangaSpaceItem item: items)
					res += item.size;
				return res;
			}

			@Override
			protected void onPostExecute(Long result) {
				super.onPostExecute(result);
				// Once the fragment is detached, its views are left untouched.
				if (isDetached())
					return;
				if (result == null)
					textSize.setText(app.getString(R.string.text_total_space) + " 0 MB");
				else
					textSize.setText(app.getString(R.string.text_total_space) + 
							org.welvovan.common.AppUtils.getSizeString(result));
				// Rows are sorted once, after every measurement, so they do not jump around while
				// sizes come in.
				Collections.sort(items, mangaSpaceItemComparator);
				adapter.notifyDataSetChanged();
			};
		};
    	
    	if (item == null) {
    		// The total shows an ellipsis until onPostExecute writes the sum; a single-row rerun
    		// keeps the old total text until then.
    		textSize.setText(app.getString(R.string.text_total_space) + "…");
    		asyncTask.execute(items.toArray(new MangaSpaceItem[items.size()]));
    	}
    	else
    		asyncTask.execute(item);
    }

    void initContext() {
        // The menu's info object is the clicked row's MangaSpaceItem, set in the item click
        // listener below and cast back in this listener.
        contextMenu = new IconContextMenu(this.getActivity(), R.menu.manga_space_context);
        contextMenu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
            @Override
            public void onIconContextItemSelected(MenuItem item, Object info) {
                MangaSpaceItem mangaSpaceItem = (MangaSpaceItem) info;
                switch (item.getItemId()) {
                    case R.id.mi_open:
                        MangaHostActivity.openManga(getActivity(), mangaSpaceItem.manga.id, mangaSpaceItem.manga.Title, null);
                        break;
                    case R.id.mi_delete_all:
                    case R.id.mi_delete_read:
                        // Both delete entries share one path; the flag is true only for
                        // mi_delete_read.
                        deleteFiles(item.getItemId() == R.id.mi_delete_read, mangaSpaceItem);
                        break;
                }
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                contextMenu.setInfo(adapterView.getItemAtPosition(i));
                contextMenu.show();
            }
        });
    }

    private void deleteFiles(boolean listenedOnly, final MangaSpaceItem castSpaceItem) {
        // Only one delete task runs at a time; a request made while one is running is ignored.
        if (deleteFilesTask == null || deleteFilesTask.getStatus() != AsyncTask.Status.RUNNING) {
            deleteFilesTask = new DeleteFilesTask(listenedOnly, getActivity(), castSpaceItem.manga, new DeleteFilesTask.OnDeleteFilesListener() {
                public WeakReference<View> loadingViewRef;

                @Override
                public void onStart() {
                    // The loading view is held weakly so that the listener does not keep the
                    // activity's view alive.
                    loadingViewRef = new WeakReference<View>(getActivity().findViewById(R.id.view_loading));
                    View v = loadingViewRef.get();
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFileRemoved(long id) {
                }

                @Override
                public void onFinish(boolean needUpdate) {
                    View v = loadingViewRef.get();
                    if (v != null)
                        v.setVisibility(View.GONE);
                    // A change re-measures just this row, which also re-sorts the list and
                    // rewrites the total.
                    if (needUpdate)
                        initItems(castSpaceItem);
                }
            });
            deleteFilesTask.execute();
        }
    }

    /**
     * Caches a row's child views and is stored as the row's tag, so a recycled row needs no
     * findViewById calls.
     */
    static class ViewHolder {
        final ImageView cover;
		final TextView title;
        final TextView count;
		final TextView size;

		public ViewHolder(View contentView) {
			this.cover = (ImageView) contentView.findViewById(R.id.image_cover);
			this.title = (TextView) contentView.findViewById(R.id.text_title);
			this.count = (TextView) contentView.findViewById(R.id.text_count);
			this.size = (TextView) contentView.findViewById(R.id.text_size);
		}
    }

    static class CastAdapter extends ArrayAdapter<MangaSpaceItem> {
        ImageFetcher imageFetcher;
        LayoutInflater inflater;

        public CastAdapter(Context context, List<MangaSpaceItem> items, ImageFetcher imageFetcher) {
            // Resource 0 is passed because getView inflates its own layout.
            super(context, 0, items);
            this.imageFetcher = imageFetcher;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MangaSpaceItem item = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.manga_listitem, null);
                assert convertView != null;

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            imageFetcher.loadImage("file://" + item.manga.getImageFile(), holder.cover);
            holder.title.setText(item.manga.Title + " (" + item.manga.Author + ") - " + item.parser.title);
            int count = item.count;
            long size = item.getSize();
            // A count or size of -1 means the row is not measured yet and shows an ellipsis;
            // calcFolderSize sets both to 0 before it counts.
            if (count >= 0)
                holder.count.setText(String.valueOf(count) + " " + getContext().getString(R.string.const_files));
            else
                holder.count.setText("…");
            if (size >= 0)
                holder.size.setText(org.welvovan.common.AppUtils.getSizeString(size));
            else
                holder.size.setText("…");

            return convertView;
        }

    }

    /**
     * One row's manga and parser with its measured size and file count, both of which start at -1
     * for "not measured".
     */
    static class MangaSpaceItem {
        final MangaItem manga;
        private long size = -1l;
        int count = -1;
        final ParserClass parser;

        public MangaSpaceItem(MangaItem manga, ParserClass parser) {
            this.manga = manga;
            this.parser = parser;
        }

        public long getSize() {
            return size;
        }

        public synchronized void setSize(long size) {
            this.size = size;
        }

        public long getCount() {
            return count;
        }

        public synchronized void setCount(int count) {
            this.count = count;
        }

        /**
         * Resets both values to 0 and then counts: a missing path gives 0 files and 0 bytes, and a
         * plain file counts as one. A folder holding a.jpg (100 bytes) and sub/b.jpg (50 bytes)
         * gives size 150 and count 2.
         */
        public synchronized void calcFolderSize() {
            File f = new File(manga.Directory);
            size = 0l;
            count = 0;
            if (f.exists()) {
                if (f.isDirectory())
                    calcFolderFiles(f);
                else {
                    size = f.length();
                    count++;
                }
            }
        }

        private void calcFolderFiles(File dir) {
            // listFiles gives null when the folder cannot be listed, and that folder then adds
            // nothing.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory())
                        calcFolderFiles(file);
                    else {
                        size += file.length();
                        count++;
                    }
                }
            }
        }
    }

}
