/*
 * Shows manga items as cover tiles whose layout and size come from static settings shared by every
 * instance. getCoverRes and CoverMode choose the layout to inflate, setItemSize sets the tile
 * width that getView turns into layout params, and ViewHolder.setManga fills a tile from a
 * MangaItem. Each holder remembers the cover mode and layout it was built for, so getView can
 * discard recycled views that no longer match after those settings change.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.belbero.android.R;
import org.belbero.android.items.MangaItem;
import org.belbero.android.service.UpdateService;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.items.proto.MangaProtos;

public class MangaShelveAdapter extends ArrayAdapter<MangaItem> {
	public static final String TAG = "MangaShelveAdapter";

	public enum CoverModeKind {Small, Normal, Large};
	/**
	 * Static, so one cover mode applies to every adapter; setCoverSizeStr sets it to Small or
	 * Normal.
	 */
	static public CoverModeKind CoverMode = CoverModeKind.Normal;

	private LayoutInflater mInflater;
	private ImageFetcher mImageFetcher;
	/**
	 * When false, every tile uses book_tile2 whatever the cover mode.
	 */
	public static boolean PrefLibraryClassic = false;

	/**
	 * Chooses whether the badge counts unread chapters or new chapters.
	 */
	public static boolean PrefShowUnreadCount = false;

	static public class ViewHolder {
		/**
		 * Mode and layout resource this view was inflated for, compared in getView to spot
		 * recycled views that no longer match.
		 */
		final CoverModeKind coverMode;
		public View coverTitles;
		public TextView titleText;
		public TextView authorText;
		public TextView newestText;
		public TextView newMangaText;
		public ImageView coverImage;
		public ImageView bookmarkImage;
		public ImageView matureImage;
		public ImageView cloudImage;
		public ProgressBar progressBar;
		ImageFetcher imageFetcher;
		public View selected;
		/**
		 * Width last applied to the view's layout params; it starts at WRAP_CONTENT, so the first
		 * bind with a set size applies that size.
		 */
		int itemSize = ViewGroup.LayoutParams.WRAP_CONTENT;
		int layoutRes;


		public ViewHolder(View itemView, ImageFetcher imageLoader, CoverModeKind coverMode2) {
			coverMode = coverMode2;
			imageFetcher = imageLoader;
			
			titleText = (TextView) itemView.findViewById(R.id.cover_title);
			authorText = (TextView) itemView.findViewById(R.id.cover_author);
			newestText = (TextView) itemView.findViewById(R.id.cover_new_count);
			newMangaText = (TextView) itemView.findViewById(R.id.cover_new);
			coverImage = (ImageView) itemView.findViewById(R.id.cover_image);
			bookmarkImage = (ImageView) itemView.findViewById(R.id.cover_bookmark);
			matureImage = (ImageView) itemView.findViewById(R.id.cover_mature);
			cloudImage = (ImageView) itemView.findViewById(R.id.cover_cloud);
			progressBar = (ProgressBar) itemView.findViewById(R.id.cover_progress);
			selected = itemView.findViewById(R.id.selected);
			coverTitles = itemView.findViewById(R.id.cover_titles);
		}

		public void setManga(MangaItem mItem) {
			titleText.setText(mItem.Title);

			if (authorText != null) authorText.setText(mItem.Author);
			
			// A count of zero hides the badge; any other value is shown as text.
			int n = PrefShowUnreadCount ? mItem.unreadCount : mItem.newChapterCount;
			if (n == 0)
				newestText.setVisibility(View.INVISIBLE);
			else {
				newestText.setText(String.valueOf(n));
				newestText.setVisibility(View.VISIBLE);
			}
			
			// Only layouts with a title strip have coverTitles; there the cover and strip take the
			// item's accent color and the texts turn opaque white.
			if (coverTitles != null) {
				coverImage.setBackgroundColor(mItem.accentColor);
				coverTitles.setBackgroundColor(mItem.accentColor);
				titleText.setTextColor(0xFFFFFFFF);
				authorText.setTextColor(0xFFFFFFFF);
			}

			imageFetcher.loadImage("file://" + mItem.getImageFile(), coverImage);
			
			// The new label shows when StartDate is later than one day ago, the cloud when
			// dateLong is positive, and the spinner while UpdateService reports this id as
			// updating.
			long dayAgo = MangaItem.getOneDayAgo();
			newMangaText.setVisibility(mItem.StartDate > dayAgo ? View.VISIBLE : View.INVISIBLE);
			cloudImage.setVisibility(mItem.dateLong > 0 ? View.VISIBLE : View.INVISIBLE);
			if (bookmarkImage != null) bookmarkImage.setVisibility(mItem.hasBookmark() ? View.VISIBLE : View.INVISIBLE);
			if (matureImage != null) matureImage.setVisibility(mItem.Mature > 0 ? View.VISIBLE : View.INVISIBLE);
			progressBar.setVisibility(UpdateService.isMangaUpdating(mItem.id) ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * Fills a tile from a protobuf manga that has no local state: counters, new label, cloud
		 * and spinner are hidden, and the cover loads only when one is set.
		 */
		public void setLightManga(MangaProtos.ProtoManga protoManga) {
			titleText.setText(protoManga.getTitle());

			if (authorText != null && protoManga.hasAuthor()) authorText.setText(protoManga.getAuthor());
			newestText.setVisibility(View.INVISIBLE);

			if (protoManga.hasCover())
				imageFetcher.loadImage(protoManga.getCover(), coverImage);

			newMangaText.setVisibility(View.INVISIBLE);
			cloudImage.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The classic library uses the small layout for Small and the normal layout for Normal or
	 * Large.
	 */
	public static int getCoverRes() {
		int res;
		if (PrefLibraryClassic) {
			switch (CoverMode) {
				case Small:
					res = R.layout.book_cover_small;
					break;
				case Normal:
				case Large:
				default:
					res = R.layout.book_cover_normal;
					break;
			}
		} else
			res = R.layout.book_tile2;
		return res;
	}

	/**
	 * Large also maps to "normal", so only Small yields "small".
	 */
	public static String getCoverSizeStr() {
		String res;
		switch (CoverMode) {
			case Small:
				res = "small";
				break;
			case Normal:
			case Large:
			default:
				res = "normal";
				break;
		}
		return res;
	}

	/**
	 * "small" selects Small with ImageDownloader.CoverSize 2; any other string selects Normal with
	 * 1.
	 */
	public static void setCoverSizeStr(String s) {
		if (s.equals("small")) {
			ImageDownloader.CoverSize = 2;
			CoverMode = CoverModeKind.Small;
		} else {
			ImageDownloader.CoverSize = 1;
			CoverMode = CoverModeKind.Normal;
		}
	}

	public MangaShelveAdapter(Context context, ArrayList<MangaItem> mangaList, ImageFetcher imageFetcher) {
		super(context, 0, mangaList);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageFetcher = imageFetcher;
	}

	/**
	 * A size of 0 means unset and gives WRAP_CONTENT; height is width times 6/5 in integer math,
	 * so 150 gives 180 and 101 gives 121.
	 */
	public int getItemSizeW() {
		return itemSize == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : itemSize;
	}
	public int getItemSizeH() {
		return itemSize == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT :
		itemSize * 6 / 5;
	}
	int itemSize;
	/**
	 * An unchanged size returns early; otherwise the image fetcher gets the new size and every
	 * tile is bound again.
	 */
	public void setItemSize(int newSize) {
		if (newSize == itemSize) return;

		itemSize = newSize;
		mImageFetcher.setImageSize(newSize);
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MangaItem mItem = getItem(position);

		int s, s_h;
		s = getItemSizeW();
		s_h = getItemSizeH();
		
		ViewHolder holder;
		// Layouts differ by cover mode and library style, so a recycled view built for another
		// mode or layout is thrown away and inflated again.
		if ((convertView == null) || (convertView != null && (((ViewHolder) convertView.getTag()).coverMode != CoverMode
				|| ((ViewHolder) convertView.getTag()).layoutRes != getCoverRes()))) {
			convertView = mInflater.inflate(getCoverRes(), null);
			
			assert convertView != null;
			holder = new ViewHolder(convertView, mImageFetcher, CoverMode);
			// Recording the layout lets the next recycle check compare it against getCoverRes.
			holder.layoutRes = getCoverRes();
			convertView.setLayoutParams(new AbsListView.LayoutParams(s, s_h));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Layout params are set again only when the width changed since this holder was last
		// bound.
		if (holder.itemSize != s) convertView.setLayoutParams(new AbsListView.LayoutParams(s, s_h));
		holder.itemSize = s;
		
		holder.setManga(mItem);
					

		// Layouts with a selected overlay toggle it; other layouts mark selection with a
		// background color and reset it to transparent when not selected.
		if (holder.selected != null)
			holder.selected.setVisibility(mItem.selected ? View.VISIBLE : View.INVISIBLE);
		else if (mItem.selected) {
			convertView.setBackgroundResource(R.color.design_color1);
		} else 
			convertView.setBackgroundResource(android.R.color.transparent);

		return convertView;
	}
}
