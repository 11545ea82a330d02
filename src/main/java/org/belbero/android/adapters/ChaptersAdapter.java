package org.belbero.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.welvovan.mangawatchman.items.BaseChapterItem;

/**
 * Array adapter that renders chapter rows and filters them. The same list object is given to the
 * superclass and kept as filtered, so getView reads positions from it and the filter rewrites its
 * contents in place.
 */
public class ChaptersAdapter extends ArrayAdapter<ChapterItem>{

	/** Remember our context so we can use it when constructing views. */
	private Context mContext;
	private LayoutInflater mInflater;
	private Filter filter = null;

	public View.OnClickListener doClick;
	public View.OnClickListener doChapterClick;
	public View.OnLongClickListener doChapterLongClick;
	public View.OnClickListener doCheckClickChapterListener;
	/**
	 * Source list for filtering. Every element is cast to ChapterItem in performFiltering. While
	 * it is null, filtering returns no result and the displayed rows stay as they are.
	 */
	public ArrayList<BaseChapterItem> mChapters;

	public boolean showMangaTitle = false;

	/**
	 * Captured once in the constructor, so the cutoff for the "new" marker stays fixed for the
	 * life of the adapter.
	 */
	final private long oneDayAgo;
	/**
	 * Chapters whose row checkbox is shown ticked. Membership is tested with contains, so it
	 * follows ChapterItem equality.
	 */
	public ArrayList<ChapterItem> groupItems = new ArrayList<ChapterItem>();

	final DateFormat dateFormat = DateFormat.getDateInstance();

	/**
	 * Zero-saturation matrix that greys out the download and delete icons of read chapters.
	 */
	final ColorMatrixColorFilter readedFilter;
	
	private ArrayList<ChapterItem> filtered;
	
	
	/**
	 * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder
	{
		public View contentView;
		public RelativeLayout rowLayout;
		public ImageButton downloadButton, deleteButton;
		public Button pendingButton;
		public TextView titleText, pagesText, dateText, newText;
		public ImageView bookmarkButton;
		public CheckBox checkChapter;
		public ChapterItem chapter;
		
		
		int DEF_VALUE = 0x00;
		int MAX_COLOR = 0x80;
		
		int READ_COLOR = MAX_COLOR;
		
		public ViewHolder(View convertView){
			this.contentView = convertView;
			this.rowLayout = (RelativeLayout)convertView.findViewById(R.id.chapter_row_layout);
			downloadButton = (ImageButton) convertView.findViewById(R.id.bt_chapter_download);
			deleteButton = (ImageButton) convertView.findViewById(R.id.bt_chapter_delete);
			pendingButton = (Button) convertView.findViewById(R.id.bt_chapter_downloading);
			titleText = (TextView)convertView.findViewById(R.id.chapter_title);
			pagesText = (TextView)convertView.findViewById(R.id.chapter_text);
			dateText = (TextView)convertView.findViewById(R.id.chapter_date);
			newText = (TextView)convertView.findViewById(R.id.chapter_new);
			bookmarkButton = (ImageView)convertView.findViewById(R.id.img_bookmark);
			checkChapter = (CheckBox)convertView.findViewById(R.id.chapter_check);
		}
		
		/**
		 * Shows exactly one of the three buttons for a chapter state: empty shows the download
		 * button, downloaded shows the delete button, and downloading shows the pending button.
		 * The others are hidden.
		 */
		public void setChapterDownloaded(ChapterDownloadState value) {

			int VIS_EMPTY_BUTTON = View.INVISIBLE;
			int VIS_DOWNLOADED_BUTTON = View.INVISIBLE;
			int VIS_PENDING_BUTTON = View.INVISIBLE;
			
			switch (value) {
			case empty:
				VIS_DOWNLOADED_BUTTON = View.VISIBLE;
				VIS_EMPTY_BUTTON = View.INVISIBLE;
				VIS_PENDING_BUTTON = View.INVISIBLE;
				break;
			case downloaded:
				VIS_DOWNLOADED_BUTTON = View.INVISIBLE;
				VIS_EMPTY_BUTTON = View.VISIBLE;
				VIS_PENDING_BUTTON = View.INVISIBLE;
				break;
			case downloading:
				VIS_DOWNLOADED_BUTTON = View.INVISIBLE;
				VIS_EMPTY_BUTTON = View.INVISIBLE;
				VIS_PENDING_BUTTON = View.VISIBLE;
				break;
			default:
				break;
			}

			deleteButton.setVisibility(VIS_EMPTY_BUTTON);
			pendingButton.setVisibility(VIS_PENDING_BUTTON);
			downloadButton.setVisibility(VIS_DOWNLOADED_BUTTON);
		}

		/**
		 * Sets the text to a grey that scales with reading progress. A read chapter gets 0x80, and
		 * an unread one with no pages gets 0, which is black. For example, currPage 4 of 10 gives
		 * 5 * 128 / 10 = 64, so the colour is rgb(64, 64, 64).
		 */
		public void setReadLevel(int currPage, int pagesCount, boolean isRead) {

			int val = DEF_VALUE;
			if (isRead) {
				val = READ_COLOR;
			} else {
				if (pagesCount > 0) {
					val = (currPage + 1) * MAX_COLOR / pagesCount;
					// Keeps only the low byte so Color.rgb always receives 0 to 255.
					val = 0x000000FF & val;
				}
			}

			int color = Color.rgb(val, val, val);
			
			this.titleText.setTextColor(color);
			this.pagesText.setTextColor(color);
			this.dateText.setTextColor(color);
			
		}
	}
	
	public ChaptersAdapter(Context context, ArrayList<ChapterItem> items) {
		super(context, 0, items);

		// Cache the LayoutInflate to avoid asking for a new one each time.
		mContext = context;
		filtered = items;
		
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		oneDayAgo = MangaItem.getOneDayAgo();

		ColorMatrix ma = new ColorMatrix();

		ma.setSaturation(0);

		this.readedFilter = new ColorMatrixColorFilter(ma);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		ChapterItem chItem = this.filtered.get(position);
		
		ViewHolder holder;
		
		// A fresh row is inflated, and its listeners are attached only here. Listeners assigned
		// after the first rows exist never reach those rows.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.chapter_row, null);
			holder = new ViewHolder(convertView);
			
			// bind event handlers to views
			holder.rowLayout.setOnClickListener(this.doChapterClick);
			holder.rowLayout.setOnLongClickListener(this.doChapterLongClick);
			holder.downloadButton.setOnClickListener(this.doClick);
			holder.deleteButton.setOnClickListener(this.doClick);
			holder.pendingButton.setOnClickListener(this.doClick);
			holder.checkChapter.setOnClickListener(this.doCheckClickChapterListener);
			
			assert convertView != null;
			
			// store the holder with the view.
			convertView.setTag(holder);
		}
		else {
			// just use the holder
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		// object item based on the position
		holder.chapter = chItem;
		
		// Each button carries its chapter as a tag, so the shared click listeners can tell which
		// chapter was hit.
		holder.downloadButton.setTag(chItem);
		holder.deleteButton.setTag(chItem);
		holder.pendingButton.setTag(chItem);
		holder.checkChapter.setTag(chItem);
		// assign the values in the view to the values we will use.

		String s;
		
		// Backgrounds alternate by position parity. Both branches always set a background, which
		// overwrites any left over from a recycled row.
		if ((position % 2) == 0)
			holder.rowLayout.setBackgroundResource(R.drawable.list_color_white);
		else
			holder.rowLayout.setBackgroundResource(R.drawable.list_color_grayed);

		if (showMangaTitle) {
			holder.titleText.setText(chItem.mangaTitle);
			holder.pagesText.setText(chItem.title);
		} else {
			holder.titleText.setText(chItem.title);

			// With a page count, pageIndex 4 of 10 shows " 5 / 10". Without one, a positive index
			// shows only " 5", and anything else shows " - ".
			if (chItem.pagesCount > 0) {
				s = " " + (chItem.pageIndex + 1) + " / " + chItem.pagesCount;
			} else {
				if (chItem.pageIndex > 0)
				{
					s = " " + (chItem.pageIndex + 1);
				}
				else
				{
					s = " - ";
				}
				
			}
			
			holder.pagesText.setText(mContext.getString(
					R.string.chapters_pages_str)
					+ s);
		}

	
		holder.dateText.setText(dateFormat.format(chItem.date));

		// An in-progress download takes precedence over the stored downloaded flag.
		if (DownloadService.isChapterDownloading(chItem.id) 
			||
			DownloadService.isChapterDownloading(chItem.id))
		{
			holder.setChapterDownloaded(ChapterDownloadState.downloading);
		}
		else {
			if (chItem.isDownloaded) {
				holder.setChapterDownloaded(ChapterDownloadState.downloaded);
			}
			else
			{
				holder.setChapterDownloaded(ChapterDownloadState.empty);
			}
		}
		
		boolean isSelected = groupItems.contains(chItem);
		holder.checkChapter.setChecked(isSelected);
		
		// Visibility is changed only when it differs from the desired state.
		if (chItem.isBookmark != (holder.bookmarkButton.getVisibility() == View.VISIBLE))
			holder.bookmarkButton.setVisibility(chItem.isBookmark ? View.VISIBLE : View.INVISIBLE);
		
		boolean new_chapter = chItem.isChapterNew(oneDayAgo);
		if ( new_chapter != (holder.newText.getVisibility() == View.VISIBLE)) {
			holder.newText.setVisibility(new_chapter ? View.VISIBLE : View.INVISIBLE);
		}
		
		// Progress uses the size of the pages list, not pagesCount, as the total.
		holder.setReadLevel(chItem.pageIndex, chItem.pages.size(), chItem.isRead);

		
		// The filter is set or cleared on every bind, because recycled rows keep whatever filter
		// they had before.
		if (chItem.isRead) {
			holder.downloadButton.setColorFilter(this.readedFilter);
			holder.deleteButton.setColorFilter(this.readedFilter);
		}
		else
		{
			holder.downloadButton.setColorFilter(null);
			holder.deleteButton.setColorFilter(null);			
		}

		return convertView;
	}

	/**
	 * Creates the filter lazily and then reuses that one instance, so the flags set through the
	 * setters below persist between filter calls.
	 */
	@Override
	public Filter getFilter()
	{
		if (filter == null)
		{
			filter = new ChaptersFilter();
		}
		
		return filter;
	}

	/**
	 * Flags combine with AND. For example, setting both read and unread excludes every chapter.
	 */
	private class ChaptersFilter extends Filter {

		
		public boolean filter_downloaded = false, filter_read = false, filter_unread = false;
		public boolean filter_bookmarked = false;
		public boolean SortDown = false;
			
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults result;
			
			if (mChapters == null)
			{
				result = null;
			}
			else
			{
			
				String s = constraint.toString().toLowerCase(Locale.US);
	
				result = new FilterResults();
	
				ArrayList<ChapterItem> filt = new ArrayList<ChapterItem>();
	
				ArrayList<BaseChapterItem> lItems = new ArrayList<BaseChapterItem>();
	
				// saving the original list
				synchronized (this) {
					lItems.addAll(mChapters);
				}
	
				for (int i = 0; i < lItems.size(); i++) {
					ChapterItem chItem = (ChapterItem) lItems.get(i);
	
					if (filter_downloaded && !chItem.isDownloaded)
						continue;
					
					if (filter_bookmarked && !chItem.isBookmark)
						continue;
					
					if (filter_read && !chItem.isRead)
						continue;
					
					if (filter_unread && chItem.isRead)
						continue;
					
					if (s.equals("")) // if the filtering word is empty, adding
										// everything to the list
					{
						if (SortDown) {
							filt.add(chItem);
						}
						else {
							// When SortDown is false, each match is inserted at the front, which
							// reverses the source order. For example, A, B, C becomes C, B, A.
							filt.add(0, chItem);
						}
					}
					else {
						if (chItem.title.toLowerCase(Locale.US).contains(s)) { // performing the
														// filter action (here,
														// the filter word can
														// be anywhere in the
														// list element)
	
							if (SortDown) {
								filt.add(chItem);
							}
							else {
								filt.add(0, chItem);
							}
	
						}
					}
				}
	
				result.count = filt.size();
				result.values = filt;
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			if (results != null)
			{
				// applying the filtered result
				filtered.clear();
				
				if (results.values != null)
				{
					filtered.addAll(((ArrayList<ChapterItem>)results.values));
				}
				
				notifyDataSetChanged();
			}
			
		}
	}

	/**
	 * These setters change only the filter's flags. The rows change on the next filter() call.
	 */
	public void setSortDown(boolean b) {
		((ChaptersFilter)this.getFilter()).SortDown = b;
	}

	public void setFilterDownloaded(boolean b) {
		((ChaptersFilter)this.getFilter()).filter_downloaded = b;
		
	}

	public void setFilterBookmarked(boolean b) {
		((ChaptersFilter)this.getFilter()).filter_bookmarked = b;
		
	}
	
	public void setFilterRead(boolean b) {
		((ChaptersFilter)this.getFilter()).filter_read = b;		
	}

	public void setFilterUnread(boolean b) {
		((ChaptersFilter)this.getFilter()).filter_unread = b;		
	}

	/**
	 * Download states that setChapterDownloaded maps to button visibility.
	 */
	enum ChapterDownloadState {
		empty,
		downloaded,
		downloading
	}
}
