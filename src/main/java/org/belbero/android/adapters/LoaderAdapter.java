/*
 * Lists manga entries as rows and narrows and orders them through a custom filter. The filter
 * takes a snapshot of mMangas and of the selected genres, keeps the entries whose lowercase title
 * or author contains the typed text and that carry every selected genre, then sorts them by the
 * current SortKind. publishResults points filtered at the result and refills the adapter's own
 * list from it, and getView draws rows from filtered. Genres and sort kind live in one lazily
 * created filter, so they persist between filter calls. The constructor leaves mMangas unset, so
 * the caller must assign it before any filtering runs.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.items.LightManga;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class LoaderAdapter extends ArrayAdapter<LightManga> {
	ApplicationEx app;
    final ImageFetcher imageFetcher;

    public enum SortKind {
        search, alphab, rating
    }

    private Filter filter;
	/**
	 * Full source list for filtering; reads in performFiltering copy it while holding the filter's
	 * lock.
	 */
	public ArrayList<LightManga> mMangas;
	 
	/**
	 * Rows currently shown; starts as the constructor's list and is replaced by each published
	 * filter result.
	 */
	private ArrayList<LightManga> filtered;
	private int ViewResourceId = 0;
	private LayoutInflater mInflater;
	private Context context;
	
	
	public LoaderAdapter( Context context, ImageFetcher imageFetcher, int textViewResourceId, ArrayList<LightManga> mangas) {
		super(context, textViewResourceId, mangas); 
		app = (ApplicationEx)(context.getApplicationContext());
		this.context = context;
		this.filtered = mangas;
		this.imageFetcher = imageFetcher;
		this.ViewResourceId = textViewResourceId;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public View getView( int position, View convertView, ViewGroup parent) {
		// Stays null when the position is past the end of filtered, so no row is built for it.
		View row = null;
        if ( position < filtered.size() ) {
            final LightManga m = filtered.get(position);
            ViewHolder holder;
            if (convertView == null) {
                row = mInflater.inflate(ViewResourceId, null);
                assert row != null;
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
            // Alternates backgrounds by position: even rows are white, odd rows are grayed.
            if (position % 2 == 0)
                row.setBackgroundResource(R.drawable.list_color_white);
            else
                row.setBackgroundResource(R.drawable.list_color_grayed);

            holder.title.setText(m.proto.getTitle());
            holder.author.setText(m.proto.getAuthor());
            // The site line appears only in layouts that have it and only for entries that have a
            // parser.
            if ( holder.site != null && m.parser != null )
                holder.site.setText(m.parser.title);

            // Entries with a local manga are drawn in the light gray installed color while
            // highlightInstalled is true; all others are black.
            final int c = m.manga != null && highlightInstalled ? INSTALLED_COLOR : Color.BLACK;
            holder.title.setTextColor(c);
            holder.author.setTextColor(c);

            if ( holder.summary != null ) {
                holder.summary.setText(m.proto.getSummary());
                holder.summary.setTextColor(c);
            }

            if( holder.count != null ) {
                final int count = m.proto.getChapterCount();
                // A count of zero or less hides the view instead of showing "0".
                holder.count.setVisibility( ( count > 0 ) ? View.VISIBLE : View.GONE );
                if ( count > 0 )
                    holder.count.setText(String.valueOf(count));
            }

            if ( holder.status != null ) {
                // Only status codes 0 to 4 set text; any other value leaves the view's current
                // text unchanged.
                switch (m.proto.getStatus()) {
                    case 0:
                        holder.status.setText(context.getString(R.string.manga_status_unkn));
                        break;
                    case 1:
                        holder.status.setText(context.getString(R.string.manga_status_ongoing));
                        break;
                    case 2:
                        holder.status.setText(context.getString(R.string.manga_status_complete));
                        break;
                    case 3:
                        holder.status.setText(context.getString(R.string.manga_status_single));
                        break;
                    case 4:
                        holder.status.setText(context.getString(R.string.manga_status_licensed));
                        break;
                }
            }
            // The cover comes from the local image file of an installed manga, else from the
            // parser's cover URL; with neither, the view is hidden but still takes its space.
            if ( holder.cover != null ) {
                holder.cover.setVisibility(View.VISIBLE);
                if (m.manga != null)
                    imageFetcher.loadImage("file://" + m.manga.getImageFile(), holder.cover);
                else if (m.parser != null)
                    imageFetcher.loadImage(m.proto.getCover(), holder.cover);
                else {
                    holder.cover.setVisibility(View.INVISIBLE);
                }
            }
        }
		return row;
	}
	@Override
	public Filter getFilter() {
		// Created once and reused, so genre and sort settings made before a filter run still apply
		// in later runs.
		if ( filter == null )
			filter = new LoaderFilter();
		return filter;
	}

    public void addGenre(BaseMangaItem.MangaGenre genre) {
        final ArrayList<BaseMangaItem.MangaGenre> genres = ((LoaderFilter)getFilter()).genres;
        // Locks on the same list that performFiltering copies, so adding a genre cannot overlap
        // that copy.
        synchronized (genres) { genres.add(genre); }
    }
    public void removeGenre(BaseMangaItem.MangaGenre genre) {
        final ArrayList<BaseMangaItem.MangaGenre> genres = ((LoaderFilter)getFilter()).genres;
        synchronized (genres) { genres.remove(genre); }
    }
    public boolean containsGenre(BaseMangaItem.MangaGenre genre) {
        // Reads the genre list without taking its lock.
        return ((LoaderFilter)getFilter()).genres.contains(genre);
    }

	/**
	 * Sets the sort kind just as setSortKind does; the new order applies on the next filter run.
	 */
	public void setSortAlphabetical(SortKind value) {
        ((LoaderFilter)getFilter()).sortKind = value;
	}
    public void setSortKind(SortKind value) {
        ((LoaderFilter)getFilter()).sortKind = value;
    }

	
	
	private class LoaderFilter extends Filter {
        ArrayList<BaseMangaItem.MangaGenre> genres = new ArrayList<BaseMangaItem.MangaGenre>();
        public SortKind sortKind = SortKind.alphab;

        @SuppressWarnings({ "unchecked" })
		@Override
		protected FilterResults performFiltering(CharSequence contraint) {
			// Lowercases with Locale.US, as is done for title and author below, so matching
			// ignores case the same way on any device locale.
			String filterString = contraint.toString().toLowerCase(Locale.US);
			FilterResults results = new FilterResults();
            final ArrayList<BaseMangaItem.MangaGenre> genres;
            // Android runs performFiltering on a worker thread, so it works on a copy of the
            // genres taken under the lock while the UI thread may still change them.
            synchronized (this.genres) {
                genres = new ArrayList<BaseMangaItem.MangaGenre>(this.genres);
            }

            // With no text and no genres, the result is a copy of mMangas, so the sort below
            // leaves the source list's order alone.
            if ( filterString != null && (filterString.length() > 0 || genres.size() > 0) ) {
                    ArrayList<LightManga> filt = new ArrayList<LightManga>();
                    ArrayList<LightManga> Items = new ArrayList<LightManga>();
                    // Locks on the filter itself while copying the source list; the else branch
                    // takes the same lock.
                    synchronized (this) {
                        Items.addAll(mMangas);
                    }
                    boolean filt_str = filterString.length() > 0;
                    boolean filt_gen = genres.size() > 0;
                    int l = Items.size();
                    for (int i = 0; i < l; i++) {
                        LightManga m = Items.get(i);

                        String title = m.proto.getTitle().toLowerCase(Locale.US);
                        String author = m.proto.getAuthor().toLowerCase(Locale.US);

                        // Starts true only when genres are selected and turns false at the first
                        // selected genre the entry lacks, so an entry must have all of them.
                        // Selected {A, B} with entry genres {A} passes A, fails B and is dropped.
                        boolean is_gen = filt_gen;
                        if ( filt_gen) {
                            for ( BaseMangaItem.MangaGenre genre : genres ) {
                                // The entry's genre list holds ordinals, so each selected genre is
                                // matched by its ordinal.
                                if ( is_gen && m.proto.getGenresList().contains(genre.ordinal()) )
                                    is_gen = true;
                                else
                                    is_gen = false;
                                if( !is_gen )
                                    break;
                            }
                        }

                        // With text given, a substring of either field is enough: "nar" matches
                        // the title "Naruto" after both are lowercased.
                        if (!filt_str || title.contains(filterString) || author.contains(filterString)) {
                            if (filt_gen && is_gen )
                                filt.add(m);
                            else if ( !filt_gen )
                                filt.add(m);
                        }
                    }
                    results.count = filt.size();
                    results.values = filt;
            } else {
                synchronized (this) {
                    results.values = new ArrayList<LightManga>(mMangas);
                    results.count = mMangas.size();
                }
            }
            // Both branches leave a new ArrayList in results.values, so the sort below reorders
            // that copy and never the source list.
            final String currentLang;
            switch (sortKind) {
                case alphab:
                    Collections.sort((ArrayList<LightManga>) results.values, lightMangaComparatorByTitle);
                    break;
                case rating:
                    Collections.sort((ArrayList<LightManga>)results.values,lightMangaComparatorByRating);
                    break;
                case search:
                    // The search order puts entries whose parser language maps to the device
                    // language first, then entries with a summary before those without, then
                    // higher rating first.
                    currentLang = Locale.getDefault().getLanguage();
                    Collections.sort((ArrayList<LightManga>)results.values,new Comparator<LightManga>() {
                        @Override
                        public int compare(LightManga lhs, LightManga rhs) {
                            //first sort by language (current, then all others)
                            String llang = lhs.parser != null ? lhs.parser.getLanguage() : null;
                            String rlang = rhs.parser != null ? rhs.parser.getLanguage() : null;
                            // Checks languages only when the two differ, null included, so two
                            // entries in the same language go straight to the summary rule.
                            if ( llang == null ? rlang != null : !llang.equals(rlang)) {
                                if ( llang != null && currentLang.equalsIgnoreCase(ParserClass.langToLanguageCode(llang)))
                                    return -1;
                                if (rlang != null && currentLang.equalsIgnoreCase(ParserClass.langToLanguageCode(rlang)))
                                    return 1;
                            }
                            //no summary on left
                            boolean first = GlobalStringUtils.isEmpty(lhs.proto.getSummary());
                            //sort by summary existence
                            if ( first != GlobalStringUtils.isEmpty(rhs.proto.getSummary()))
                                return first ? 1 : -1;
                            //else sort by rating
                            return Double.compare(rhs.proto.getRating(),lhs.proto.getRating());
                        }
                    });
                    break;
            }

            return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// filtered is reassigned before clear(), so the adapter's own list can be emptied and
			// refilled from the new results.
			filtered = (ArrayList<LightManga>) results.values;
			notifyDataSetChanged();
			clear();
            if ( filtered != null ) {
                int l = filtered.size();
                for ( int i = 0; i < l; i++ )               
                    add( filtered.get(i) );
                notifyDataSetInvalidated();	
            }
		}
	}
	

	/**
	 * Light gray used for the text of installed entries.
	 */
	private static final int INSTALLED_COLOR 	= Color.rgb(195, 195, 195);
	public boolean highlightInstalled = true;

    /**
     * Caches the row's view lookups; any id missing from the inflated layout leaves its field
     * null, which getView checks for every field except title and author.
     */
    private class ViewHolder {
        final TextView title, author, summary, status, site, count;
        final ImageView cover;

        public ViewHolder( View row ) {
            title = (TextView) row.findViewById(R.id.manga_title);
            author = (TextView) row.findViewById(R.id.manga_author);
            summary = (TextView) row.findViewById(R.id.manga_summary);
            status = (TextView) row.findViewById(R.id.manga_stat);
            site = (TextView) row.findViewById(R.id.manga_site);
            count = (TextView) row.findViewById(R.id.manga_count_new);
            cover = (ImageView) row.findViewById(R.id.manga_cover);
        }
    }

    /**
     * Sorts by rating from high to low by negating the comparison: for 4.5 against 3.0, compare
     * gives 1, negated to -1, so 4.5 comes first.
     */
    public static Comparator<LightManga> lightMangaComparatorByRating = new Comparator<LightManga>() {
        @Override
        public int compare(LightManga lhs, LightManga rhs) {
            //by rating
            return Double.compare(lhs.proto.getRating(),rhs.proto.getRating()) * -1 ;
        }
    };

    /**
     * Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
     */
    public static Comparator<LightManga> lightMangaComparatorByTitle = new Comparator<LightManga>() {
        @Override
        public int compare(LightManga lhs, LightManga rhs) {
            return lhs.proto.getTitle().compareTo(rhs.proto.getTitle());
        }
    };
}
