/*
 * Shows manga items as list rows and narrows them with a search-and-genre filter. getView draws
 * each row from mFiltered, binding cover, texts, a new-chapter badge and a striped or selected
 * background through a ViewHolder kept in the row's tag. getFilter creates one LoaderFilter on
 * first use, which holds the genre list and sort order set by addGenre, removeGenre and
 * setSortAlphabetical. Filtering reads the public mangas list, which must be set before a filter
 * runs. publishResults replaces mFiltered and refills the adapter's own list with the results.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.items.MangaItem;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaListAdapter extends ArrayAdapter<MangaItem> {

	/**
	 * Full source list that the filter copies or returns; the filter dereferences it, so it must
	 * be non-null whenever filtering runs.
	 */
	public ArrayList<MangaItem> mangas;
	/**
	 * The list getView reads; it starts as the constructor's list and is replaced by each
	 * published filter result.
	 */
	private ArrayList<MangaItem> mFiltered;
	private Filter mFilter;
	private LayoutInflater mInflater;
	private ImageFetcher mImageFetcher;

	/**
	 * Caches a row's child views so a recycled row skips findViewById; summary is null when the
	 * inflated layout has no summary view, which getView checks.
	 */
	static public class ViewHolder {
		public final ImageView cover;
		public final TextView title;
		public final TextView author;
		public final TextView source;
		public final TextView count;
		public final TextView summary;
		public final View contentView;

		public ViewHolder(View itemView) {

			contentView = itemView;
			cover = (ImageView) itemView.findViewById(R.id.manga_cover);
			title = (TextView) itemView.findViewById(R.id.manga_title);
			author = (TextView) itemView.findViewById(R.id.manga_author);
			source = (TextView) itemView.findViewById(R.id.manga_site);
			count = (TextView) itemView.findViewById(R.id.manga_count_new);
			summary = (TextView) itemView.findViewById(R.id.manga_summary);
		}
	}

 	public MangaListAdapter(Context context, ArrayList<MangaItem> mangaList, ImageFetcher imageFetcher) {
		super(context, 0, mangaList);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFiltered = mangaList;
		mImageFetcher = imageFetcher;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end of mFiltered yields null instead of a row.
		if (position < mFiltered.size()) {
			MangaItem mItem = mFiltered.get(position);
			
			ViewHolder holder;
			// A fresh row gets a new holder stored in its tag; a recycled row reuses the holder
			// from its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.manga_item, null);

				holder = new ViewHolder(convertView);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mItem.id != Long.MAX_VALUE) {
				mImageFetcher.loadImage("file://" + mItem.getImageFile(), holder.cover);
			} else
				mImageFetcher.loadImage(mItem.ImageLink, holder.cover);

			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.list_color_white);
			} else {
				convertView.setBackgroundResource(R.drawable.list_color_grayed);
			}

			holder.title.setText(mItem.Title);
			holder.author.setText(mItem.Author);
			holder.source.setText(mItem.ParserTitle);
			if (holder.summary != null) holder.summary.setText(mItem.Description);
			int newCount = mItem.newChapterCount;
			// The badge shows only for a positive count; INVISIBLE rather than GONE keeps its
			// space in the row.
			if (newCount > 0) {
				holder.count.setText(String.valueOf(newCount));
				holder.count.setVisibility(View.VISIBLE);
			} else
				holder.count.setVisibility(View.INVISIBLE);

			// A selected item's highlight replaces the stripe; otherwise the stripe is applied
			// again, so a recycled row that was selected loses its highlight.
			if (mItem.selected) {
				convertView.setBackgroundResource(R.color.design_color1);
			} else 
				convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.list_color_white : R.drawable.list_color_grayed);
			return convertView;
		}
		return null;
	}

	@Override
	public Filter getFilter() {
		// One filter is made on first use and reused, so genre and sort settings persist between
		// filter calls.
		if (mFilter == null)
			mFilter = new LoaderFilter();
		
		return mFilter;
	}

	/**
	 * Genre changes only edit the filter's list and take effect on the next filter call.
	 */
	public void addGenre(BaseMangaItem.MangaGenre genre) {
		((LoaderFilter)getFilter()).Genres.add(genre);
	}
	public void removeGenre(BaseMangaItem.MangaGenre genre) {
		((LoaderFilter)getFilter()).Genres.remove(genre);
	}
	public boolean containsGenre(BaseMangaItem.MangaGenre genre) {
		return ((LoaderFilter)getFilter()).Genres.contains(genre);
	}
	public void setSortAlphabetical(boolean sortAlphabetical) {
		((LoaderFilter)getFilter()).SortAlphabetical = sortAlphabetical;
	}

	/**
	 * Both word lists are sorted once at class load, because Collections.binarySearch only finds
	 * words in a list sorted by natural String order.
	 */
	public static final List<String> OnWords = new ArrayList<String>() {{
		add("in");add("on");add("на");add("en");add("sur");add("auf");add("em");add("sobre");
		Collections.sort(this);
	}};
	public static final List<String> OnLanguages = new ArrayList<String>() {{
		add("english");add("русском");add("russian");
		add("français");add("french");
		add("deutsch");add("german");
		add("español");add("spanish");
		add("português");add("portuguese");
		add("العربية");add("arabic");
		add("türkçe");add("türk");add("turkish ");
		add("中國的");add("chinese");
		add("italiano");add("italian");
		add("indonesia");add("indonesian");
		add("việt");add("vietnamese");
		add("hungarian");
		Collections.sort(this);
	}};

	private class LoaderFilter extends Filter {
		public boolean SortAlphabetical = true; 
		ArrayList<BaseMangaItem.MangaGenre> Genres = new ArrayList<BaseMangaItem.MangaGenre>();
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<String> searchItems = null;
			
			// The query is lowercased and split on single spaces; an empty query leaves
			// searchItems null, so only genres can narrow the list.
			String search = constraint.toString().toLowerCase(Locale.US);
			FilterResults results = new FilterResults();
			if (search.length() > 0) {
				searchItems = new ArrayList<String>();
				searchItems.addAll(Arrays.asList(search.split(" ")));
			}
			
			// Filtering runs only when there are query words or selected genres; otherwise the
			// else branch returns mangas itself with its size.
			if (searchItems != null || Genres.size() > 0) {

				ApplicationEx app = (ApplicationEx)getContext().getApplicationContext();

				String item; 
				boolean isOn = false;
				if (searchItems != null) {
					// drop the last preposition ("on", "in", ...) from the query
					for (int i=searchItems.size()-1; i >= 0; i--) {
						// Scanning from the end, the first word found in OnWords is removed with
						// remove(Object), which deletes its first occurrence, and the scan stops
						// there.
						item = searchItems.get(i);
						isOn = Collections.binarySearch(OnWords, item) >= 0;
						if (isOn) {
							searchItems.remove(item);
							break;
						} else
							isOn = Collections.binarySearch(OnLanguages, item) >= 0;
					}
				}
				
				// searchIDs stays null unless some word names a source or language, and null lets
				// items from every parser through.
				List<Long> searchIDs = null;
				if (searchItems != null) {

					// words naming a source or its language restrict the search to those parsers
					List<ParserClass> parsers = new ArrayList<ParserClass>();
					parsers.addAll(app.Parsers.sortedItems);
					// For each word from the end: a match in a parser's searchTitleString picks
					// that parser and removes the word at once, unless the word already matched a
					// language; each match in searchLangString adds that parser, and the word is
					// removed after all parsers are checked. Example: in "naruto english", if only
					// "english" matches and only in language strings, every parser whose language
					// string contains it is added and "naruto" remains as search text.
					for (int i=searchItems.size()-1; i >= 0; i--) {
						isOn = false;
						item = searchItems.get(i);
						
						for (ParserClass pClass : parsers) {
							boolean value = pClass.searchTitleString.contains(item);
							
							if (!isOn && value) {
								if (searchIDs == null)
									searchIDs = new ArrayList<Long>();
								searchIDs.add(pClass.parserId);
								searchItems.remove(i);
								break;
							}
							
							if (pClass.searchLangString != null && pClass.searchLangString.indexOf(item) >= 0) {
								if (searchIDs == null)
									searchIDs = new ArrayList<Long>();
								searchIDs.add(pClass.parserId);
								isOn = true;
							}
						}
						if (isOn)
							searchItems.remove(i);
					}
				}
				
				ArrayList<MangaItem> filt = new ArrayList<MangaItem>();
				// The source list is copied first so the scan below works on a snapshot.
				ArrayList<BaseMangaItem> items = new ArrayList<BaseMangaItem>();
				synchronized (this) {
					items.addAll(mangas);
				}
				for (int i=0, l = items.size(); i< l; i++) {
					MangaItem m = (MangaItem) items.get(i);
					
					StringBuilder str = new StringBuilder();
					// The text to match is the lowercased title and author joined by a space;
					// every remaining word must occur in it as a substring.
					str.append(m.Title.toLowerCase(Locale.US)).append(' ').append(m.Author.toLowerCase(Locale.US));

					// Items from parsers outside searchIDs are dropped before the genre and word
					// checks.
					if (searchIDs != null && !searchIDs.contains(m.parserId))
						continue;
					
					boolean contains = true;
					// Every selected genre must be present; the first missing one rejects the
					// item.
					if (Genres.size() > 0) {
						for (BaseMangaItem.MangaGenre genre: Genres) {
							if (contains && m.containGenre(genre))
								contains = true;
							else 
								contains = false;
							
							if (!contains)
								break;
						}
					}
					
					boolean contains2 = true;
					// Example: title "One Piece" by "Oda" gives "one piece oda"; words "one" and
					// "piece" both occur, so the item is kept, while "one" and "bleach" fail at
					// "bleach".
					if (searchItems != null) {
						for (String item2 : searchItems) {
							if (str.indexOf(item2) >= 0 && contains2)
								contains2 = true;
							else 
								contains2 = false;
							
							if (!contains2)
								break;
						}
					}

					if (contains && contains2)
						filt.add(m);
				}

				results.count = filt.size();
				results.values = filt;
			}
			else {
				synchronized (this) {
					results.values = mangas;
					results.count = mangas.size();
				}
			}

			// Sorts the result in place, either by Title with case-sensitive String.compareTo or
			// by Rating from highest to lowest; in the unfiltered case this reorders mangas
			// itself.
			Collections.sort((ArrayList<MangaItem>)results.values, new Comparator<MangaItem>() {
				@Override
				public int compare(MangaItem mItem1, MangaItem mItem2) {
					return SortAlphabetical ? 
							mItem1.Title.compareTo(mItem2.Title) :
							Double.compare(mItem1.Rating, mItem2.Rating) * -1;
				}
			});
			
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// mFiltered takes the result list, then the adapter's own list is cleared and refilled
			// from it one item at a time.
			mFiltered = (ArrayList<MangaItem>) results.values;
			notifyDataSetChanged();
			clear();
			if (mFiltered != null) {
				for (int i=0, l=mFiltered.size(); i<l; i++)
					add(mFiltered.get(i));
				notifyDataSetInvalidated();
			}
		}
	}

}
