/*
 * Builds a sliding navigation menu as a list fragment: a header with the account nickname and
 * listening times, a section of fixed page entries, and a section of the ten most recently read
 * mangas. onCreateView assembles these into one sectioned adapter. onResume subscribes to the
 * global manga observable and refills the manga section, and onPause unsubscribes. Row clicks are
 * dispatched by item kind, either to a registered listener or straight to other activities. A
 * broadcast with the ACCOUNT_CHANGED action refreshes the header.
 */
package org.belbero.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.AccountActivity;
import org.belbero.android.activity.MangaHostActivity;
import org.belbero.android.activity.ProfileActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.helpers.GlobalDataHelper;
import org.belbero.android.items.MangaItem;
import org.belbero.android.stat.MangaStatArray;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;
import org.welvovan.common.android.CategoryAdapter;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class SlideMenuFragment extends ListFragment {

	/**
	 * Backing list shared by reference with mangasAdapter; fillMangas rewrites it in place and
	 * then notifies, so the adapter sees new content without re-adding items.
	 */
	private ArrayList<SlideMenuItem> lastReadedMangas = new ArrayList<SlideMenuItem>();
	private SlideMenuAdapter mangasAdapter;
	private SlideMenuAdapter pagesAdapter;
	private ApplicationEx app;
	FragmentActivity activity;
	ListView list;
	View contentView;
	ImageFetcher imageFetcher;
	LayoutInflater inflater;

	/**
	 * Any broadcast carrying this action string makes the fragment re-run fillHeader.
	 */
	public static String ACCOUNT_CHANGED = "account_changed";
	private View timesLayout;
	private TextView todayText;
	private TextView monthText;
	private TextView alltimeText;
	TextView nickNameText;

	BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();

		app = (ApplicationEx) activity.getApplication();
		imageFetcher = app.getImageFetcher(activity);

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				fillHeader();
			}
		};

		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// fragment instance.
		activity.registerReceiver(receiver, new IntentFilter(
				SlideMenuFragment.ACCOUNT_CHANGED));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		contentView = inflater.inflate(R.layout.list, null);
		assert contentView != null;
		list = (ListView) contentView.findViewById(android.R.id.list);
		// From here contentView refers to the ListView itself, and that is what the method
		// returns.
		contentView = list;
		list.setDrawingCacheEnabled(false);

		View headerView = inflater.inflate(R.layout.slide_header, null);

		nickNameText = (TextView) headerView.findViewById(R.id.nick_name);
		timesLayout = headerView.findViewById(R.id.times_layout);
		todayText = (TextView) headerView.findViewById(R.id.today_value);
		monthText = (TextView) headerView.findViewById(R.id.month_value);
		alltimeText = (TextView) headerView.findViewById(R.id.alltime_value);
		// The header gets a null caption, which getHeaderView turns into a hidden section title.
		sectionAdapter.addSection(null, headerView, -1);

		// Sections are added in display order: header, then library pages, then last reading.
		pagesAdapter = new SlideMenuAdapter(activity, imageFetcher,
				new ArrayList<SlideMenuItem>());
		sectionAdapter.addSection(activity.getString(R.string.library),
				pagesAdapter);
		// fillPages also makes the first entry the current one, so the library row starts
		// highlighted.
		fillPages(pagesAdapter,
				SlideMenuItem.SlideItemItemKind.page);

		// Stays empty until onResume calls fillMangas.
		mangasAdapter = new SlideMenuAdapter(activity, imageFetcher,
				lastReadedMangas);
		sectionAdapter.addSection(app.getString(R.string.last_reading),
				mangasAdapter);

		list.setAdapter(sectionAdapter);

		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		imageFetcher.closeCache();

		activity.unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The observer is only attached while the fragment is resumed; the immediate fillMangas
		// picks up changes that happened while it was paused.
		app.globalData.mangasDataObservable.addObserver(mangasObserver);

		fillMangas(mangasAdapter);

		fillHeader();

		// Re-enables image loading that onPause told the fetcher to abandon.
		imageFetcher.setExitTasksEarly(false);

		fillHeader();
	}

	@Override
	public void onPause() {
		super.onPause();

		app.globalData.mangasDataObservable.deleteObserver(mangasObserver);

		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// With no listener set every click is ignored, including manga rows that do not
				// use the listener.
				if (listener != null) {
					Object item = parent.getItemAtPosition(position);
					if (item instanceof SlideMenuItem) {
						SlideMenuItem slideItem = (SlideMenuItem) item;

						switch (slideItem.kind) {
						case page:
							listener.onPageItemClick(slideItem.id, position);

							// Both adapters are notified because the section adapter wraps
							// pagesAdapter and must redraw the highlight.
							pagesAdapter.current = slideItem;
							pagesAdapter.notifyDataSetChanged();
							sectionAdapter.notifyDataSetChanged();

							break;
						case action:
							listener.onActionItemClick(slideItem.id, position);
							break;
						case manga:
							WatchActivity.readThisManga(getActivity(),
									slideItem.manga);
							break;
						}
					}
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
					int position, long id) {
				Object item = adapter.getItemAtPosition(position);
				// Returning false leaves the long click unconsumed for non-menu rows or when no
				// listener is set.
				if (item == null || !(item instanceof SlideMenuItem)
						|| listener == null)
					return false;

				boolean result = false;

				SlideMenuItem slideItem = (SlideMenuItem) item;

				switch (slideItem.kind) {
				// Only manga rows handle long clicks; returning true consumes the event so the
				// normal click handler does not also fire.
				case manga:
					MangaHostActivity.openManga(getActivity(),
							slideItem.manga.id, slideItem.title, null);
					result = true;
					break;
				case page:
				case action:
					break;
				}

				return result;
			}
		});
	}

	/**
	 * Linear scan of the page entries; page ids equal their icon resource ids, so callers pass
	 * those. An unknown id leaves the selection unchanged.
	 */
	public void setSelectedById(int id) {
		for (int i = 0; i < pagesAdapter.getCount(); i++) {
			SlideMenuItem item = pagesAdapter.getItem(i);
			if (item.id == id) {
				pagesAdapter.current = item;
				pagesAdapter.notifyDataSetChanged();
				sectionAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	public interface OnSlideMenuClickListener {
		public void onPageItemClick(int itemID, int position);

		public void onActionItemClick(int itemID, int position);
	}

	private OnSlideMenuClickListener listener;

	public void setOnMenuClickListener(OnSlideMenuClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The click listener is re-attached on every call, but it checks authentication at click time,
	 * so it follows the login state of that moment.
	 */
	void fillHeader() {
		if (app.mw7sync.isAuth()) {
			nickNameText.setText(app.mw7sync.client.getNick());
			timesLayout.setVisibility(View.VISIBLE);

			todayText.setText(getTimeStr(app.statListening.getToday()));
			monthText.setText(getTimeStr(app.statListening.getMonth()));
			alltimeText.setText(getTimeStr(app.statListening.getAllTime()));
		} else {
			nickNameText.setText(R.string.click_to_login);
			timesLayout.setVisibility(View.GONE);
		}

		nickNameText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (app.mw7sync.isAuth())
					startActivity(new Intent(getActivity()
							.getApplicationContext(), ProfileActivity.class));
				else
					AccountActivity.start(activity);
			}
		});
	}

	/**
	 * Clears the adapter and adds seven entries in fixed order, resetting the selection to the
	 * first one. Each id is its drawable resource, which is the id onPageItemClick receives.
	 */
	void fillPages(SlideMenuAdapter pagesAdapter,
			SlideMenuItem.SlideItemItemKind kind) 

	{
		pagesAdapter.clear();

		pagesAdapter.add(pagesAdapter.current = new SlideMenuItem(
				R.drawable.ic_home_white, getString(R.string.library), kind));
		pagesAdapter.add(new SlideMenuItem(R.drawable.ic_search_white,
				getString(R.string.search), kind));
		pagesAdapter.add(new SlideMenuItem(R.drawable.ic_heart_white,
				getString(R.string.feed), kind));
		pagesAdapter.add(new SlideMenuItem(R.drawable.ic_recent_white,
				getString(R.string.recieve_update), kind));
		pagesAdapter.add(new SlideMenuItem(R.drawable.ic_catalogs_white,
				getString(R.string.catalogs), kind));
		pagesAdapter.add(new SlideMenuItem(R.drawable.ic_download_white,
				getString(R.string.download_queue), kind));
		pagesAdapter.add(new SlideMenuItem(R.drawable.ic_settings_white,
				getString(R.string.settings), kind));

		pagesAdapter.notifyDataSetChanged();
		sectionAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorts the public manga list by LastRead, newest first, and keeps at most ten. For example,
	 * 15 mangas yield the 10 most recently read, and 3 yield all 3.
	 */
	private void fillMangas(SlideMenuAdapter mangasAdapter) {
		lastReadedMangas.clear();

		ApplicationEx app = (ApplicationEx) getActivity().getApplication();
		ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
		app.globalData.getPublicMangaList(mangas);

		Collections.sort(mangas, new Comparator<BaseMangaItem>() {
			@Override
			public int compare(BaseMangaItem lhs, BaseMangaItem rhs) {
				final MangaItem mi1 = (MangaItem) lhs;
				final MangaItem mi2 = (MangaItem) rhs;
				// Negating the comparison reverses the natural order, putting the latest LastRead
				// first.
				return -mi1.LastRead.compareTo(mi2.LastRead);
			}
		});

		for (int i = 0; i < 10 && i < mangas.size(); i++) {
			MangaItem item = mangas.get(i);
			lastReadedMangas.add(new SlideMenuItem(item));
		}
		mangasAdapter.notifyDataSetChanged();
		sectionAdapter.notifyDataSetChanged();
	}

	/**
	 * Formats a millisecond duration as its two largest units, with "-" for zero. For example,
	 * 90061000 is 1 day, 1 hour, 1 minute and 1 second, giving "1d01"; 3723000 gives "1h02"; 59000
	 * gives "59s".
	 */
	public static String getTimeStr(final long time) {
		String result;
		if (time == 0) {
			result = "-";
		} else {
			int days = (int) (time / (3600 * 24 * 1000));
			long millis = time % (3600 * 24 * 1000);
			int hours = (int) (millis / (3600 * 1000));
			millis = millis % (3600 * 1000);
			int mins = (int) (millis / (1000 * 60));
			millis = millis % (1000 * 60);
			int secs = (int) (millis / 1000);
			if (days > 0) {
				result = String.format("%dd%02d", days, hours);
			} else if (hours > 0) {
				result = String.format("%dh%02d", hours, mins);
			} else if (mins > 0) {
				result = String.format("%dm%02d", mins, secs);
			} else {
				result = String.format("%ds", secs);
			}

		}
		return result;
	}

	/**
	 * A null argument rebuilds the whole section. A Syncer is applied only when its item id
	 * matches a displayed manga: the partial fields are merged, the section is rebuilt, and the
	 * loop stops at the first match. Any other argument is ignored.
	 */
	private Observer mangasObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			if (data == null)
				fillMangas(mangasAdapter);
			else if (data instanceof GlobalDataHelper.Syncer<?>) {

				GlobalDataHelper.Syncer<MangaItem> syncer = (GlobalDataHelper.Syncer<MangaItem>) data;
				for (SlideMenuItem menuItem : lastReadedMangas) {
					if (menuItem.manga == null || menuItem.manga.id != syncer.item.id)
						continue;

					menuItem.manga.assignPartial(syncer.item, syncer.key);

					fillMangas(mangasAdapter);

					break;
				}
			}

		}
	};

	/**
	 * Caches the three subviews in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ViewHolder(View convertView) {
			title = (TextView) convertView.findViewById(R.id.text_title);
			value = (TextView) convertView.findViewById(R.id.text_value);
			icon = (ImageView) convertView.findViewById(R.id.image_icon);
		}

		final TextView title;
		final TextView value;
		final ImageView icon;
	}

	/**
	 * A single MangaStatArray is shared by all manga rows: each getView points it at that row's
	 * manga and reloads it before reading today's time.
	 */
	static class SlideMenuAdapter extends ArrayAdapter<SlideMenuItem> {
		SlideMenuItem current;
		ImageFetcher imageFetcher;
		LayoutInflater inflater;
		ApplicationEx app;
		MangaStatArray statArray;

		public SlideMenuAdapter(Context context, ImageFetcher imageFetcher,
				List<SlideMenuItem> objects) {
			super(context, 0, objects);
			this.app = (ApplicationEx) context.getApplicationContext();
			this.imageFetcher = imageFetcher;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SlideMenuItem item = getItem(position);

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.slide_menu_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (item.kind == SlideMenuItem.SlideItemItemKind.manga) {

				// Created lazily on the first manga row and reused afterwards.
				if (statArray == null) {
					statArray = new MangaStatArray(app, item.manga);
				} else {
					statArray.manga = item.manga;
				}

				statArray.load();

				imageFetcher.loadImage("file://" + item.manga.getImageFile(),
						holder.icon);

				holder.value.setText(AppUtils.getTimeLengthToString(
						(int) statArray.getToday(), true, false));

			} else {
				// Non-manga rows clear the value text so a recycled manga row does not keep its
				// old time.
				holder.icon.setImageResource(item.iconRes);
				holder.value.setText("");
			}
			holder.title.setText(item.title);

			// Highlighting uses reference equality with current. mangasAdapter's current is never
			// assigned in this class, so manga rows always get the normal background.
			convertView
					.setBackgroundResource(current == item ? R.color.sliding_menu_sel2
							: R.drawable.sliding_item_back);

			return convertView;
		}
	}

	/**
	 * Page and action entries use the id as their icon resource too. Manga entries carry the
	 * MangaItem and keep id at 0.
	 */
	static class SlideMenuItem {
		public int id;
		public int iconRes;
		public String title;
		public SlideItemItemKind kind;
		public MangaItem manga;

		public enum SlideItemItemKind {
			page, action, manga
		}

		public SlideMenuItem(int id, String title, SlideItemItemKind kind) {
			super();
			this.id = id;
			this.iconRes = id;
			this.title = title;
			this.kind = kind;
		}

		public SlideMenuItem(MangaItem manga) {
			super();
			this.manga = manga;
			title = manga.Title;
			kind = SlideItemItemKind.manga;
		}
	}

	/**
	 * Section header views keep their title TextView as the tag. The instanceof check tells them
	 * apart from other recycled views, which are inflated afresh instead.
	 */
	CategoryAdapter sectionAdapter = new CategoryAdapter() {

		@Override
		protected View getHeaderView(String caption, int index,
				View convertView, ViewGroup parent) {
			TextView result;

			if (convertView != null
					&& convertView.getTag() instanceof TextView) {
				result = (TextView) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.slide_menu_section,
						null);
				assert convertView != null;
				result = (TextView) convertView.findViewById(R.id.text_title);
				convertView.setTag(result);
			}
			if (caption != null) {
				result.setText(caption);
				result.setVisibility(View.VISIBLE);
			} else {
				result.setVisibility(View.GONE);
			}

			return convertView;
		}

	};
}
