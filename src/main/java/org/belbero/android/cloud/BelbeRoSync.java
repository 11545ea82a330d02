/*
 * Synchronizes the local library with a cloud account through ApiClient: mangas, reading
 * categories and their manga links, achievement badges, listening stats and cloud-storage
 * credentials. Each kind of record keeps a "date_long" high-water mark, held in a field and
 * mirrored in preferences, so a pull only fetches or applies what is newer. Local rows whose
 * dateLong is 0 or less, or whose sync id is negative, count as not yet uploaded and are pushed
 * after the pull. The bulk methods (importMangas, doSyncAccount, doSyncStats) block the calling
 * thread, while the async* methods run one operation each in a background task. clearAuth writes
 * -1 to every mark, so any positive cloud date compares as newer and the next sync starts over.
 */
package org.belbero.android.cloud;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.achieves.BaseAchievement;
import org.welvovan.mangawatchman.items.JSON;
import org.belbero.android.helpers.MaterialPalette;
import org.belbero.android.helpers.SortHelper;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemsHelper;
import org.belbero.android.service.SyncService;
import org.belbero.android.stat.StatField;
import org.belbero.android.stat.StatItem;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.parser.CloudStorage;
import org.welvovan.mangawatchman.parser.ParserClass;

public class BelbeRoSync extends AsyncHelper
{
	public BelbeRoSync( ApplicationEx _app )
	{
		super( _app );
		// The client field is set here, after super, and every cloud call below goes through it.
		client = new ApiClient( app );
	}
	
	@Override
	public void clearAuth()
	{
		// The -1 is stored in preferences too, so the getters return -1 rather than 0 until a sync
		// writes a real mark.
		setMaxMangaDateLong( -1 );
		setMaxReadedDateLong( -1 );
		setMaxCategoryDateLong( -1 );
		setMaxLinkCategoryDateLong( -1 );
	}

	/**
	 * A negative value means not yet read: the getter then loads the preference, defaulting to 0
	 * when the key is absent.
	 */
	long maxMangaDateLong = -1;
	static final public String PREF_MAX_MANGAS_DATE_LONG = "max_mangas_date_long";
	public long getMaxMangaDateLong()
	{
		if( maxMangaDateLong < 0 )
			maxMangaDateLong = app.prefStore.getPrefLong( PREF_MAX_MANGAS_DATE_LONG, 0 );
		return maxMangaDateLong;
	}

	public void setMaxMangaDateLong( long _maxMangaDateLong )
	{
		maxMangaDateLong = _maxMangaDateLong;
		app.prefStore.setPrefLong( PREF_MAX_MANGAS_DATE_LONG, _maxMangaDateLong );
	}
	
	
	long maxReadDateLong = -1;
	static final public String PREF_MAX_READED_DATE_LONG = "max_readed_date_long";
	public long getMaxReadedDateLong()
	{
		if( maxReadDateLong < 0 )
			maxReadDateLong = app.prefStore.getPrefLong( PREF_MAX_READED_DATE_LONG, 0 );
		return maxReadDateLong;
	}

	public void setMaxReadedDateLong( long _maxReadDateLong )
	{
		maxReadDateLong = _maxReadDateLong;
		app.prefStore.setPrefLong( PREF_MAX_READED_DATE_LONG, _maxReadDateLong );
	}
	
	long maxCategoryDateLong = -1;
	static final public String PREF_MAX_CATEGORY_DATE_LONG = "max_category_date_long";
	public long getMaxCategoryDateLong()
	{
		if( maxCategoryDateLong < 0 )
			maxCategoryDateLong = app.prefStore.getPrefLong( PREF_MAX_CATEGORY_DATE_LONG, 0 );
		return maxCategoryDateLong;
	}

	public void setMaxCategoryDateLong( long _maxCategoryDateLong )
	{
		maxCategoryDateLong = _maxCategoryDateLong;
		app.prefStore.setPrefLong( PREF_MAX_CATEGORY_DATE_LONG, _maxCategoryDateLong );
	}
	
	long maxLinkCategoryDateLong = -1;
	static final public String PREF_MAX_LINK_CATEGORY_DATE_LONG = "max_link_category_date_long";
	public long getMaxLinkCategoryDateLong()
	{
		if( maxLinkCategoryDateLong < 0 )
			maxLinkCategoryDateLong = app.prefStore.getPrefLong( PREF_MAX_LINK_CATEGORY_DATE_LONG, 0 );
		return maxLinkCategoryDateLong;
	}

	public void setMaxLinkCategoryDateLong( long _maxLinkCategoryDateLong )
	{
		maxLinkCategoryDateLong = _maxLinkCategoryDateLong;
		app.prefStore.setPrefLong( PREF_MAX_LINK_CATEGORY_DATE_LONG, _maxLinkCategoryDateLong );
	}
	
	/**
	 * Process-wide switches read at the start of the sync paths; manga import is off by default
	 * and category sync is on.
	 */
	public static boolean PrefAllowMangasSync = false;
	public static boolean PrefAllowReadedSync = false;
	public static boolean PrefAllowCategoriesSync = true;
	
	public static final String JSON_DATE_LONG = "date_long";
	/**
	 * Pulls cloud mangas newer than the stored mark, in pages of 10, inserts new ones and updates
	 * local ones with an older dateLong, then uploads local mangas never sent. Returns true if any
	 * local row changed; an exception ends the work early but keeps the result so far.
	 */
	public boolean importMangas()
	{
		boolean result = false;
		if(!isAuth() || !PrefAllowMangasSync)
			return result;
			
		ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
		MangaItemsHelper.loadItemsCursor( mangas, app.DBAdapter.getAllMangaCursor( false ) , app.Parsers, false );
		// Sorted by mhash so each cloud record can be found with binarySearch using the same
		// comparator.
		Collections.sort( mangas, MangaItem.MangaMHashComparator);
		
		try
		{
			int offset = 0;
			long max_dateLong = app.prefStore.getPrefLong( PREF_MAX_MANGAS_DATE_LONG, 0 );
			long new_max_dateLong = max_dateLong;
			MangaItem searchMangaItem = new MangaItem();
			int len;
			ArrayList<MangaItem> items_to_autosync = new ArrayList<MangaItem>();
						
			// Paging ends on the first page with fewer than 10 records; for example 23 newer
			// records come as pages of 10, 10 and 3 at offsets 0, 10 and 20.
			do
			{
				JSONArray arr = client.getMangas( max_dateLong, offset, 10 );
				// one retry before giving up
				if( arr == null )
				{
					arr = client.getMangas( max_dateLong, offset, 10 );
					// A second null page stops paging, but the highest date seen so far is still
					// saved and the upload step still runs.
					if( arr == null )
						break;
				}
				
				len = arr.length();
				offset += len;
				for( int i = 0; i < len; i++ )
				{
					JSONObject o = arr.getJSONObject( i );
					// One object is reused for every cloud record, which is why it is reset after
					// an insert below.
					searchMangaItem.fromJson( o, app );
					
					// Tracks the newest date in this run; it is only written to preferences after
					// paging ends.
					if( new_max_dateLong < searchMangaItem.dateLong )
						new_max_dateLong = searchMangaItem.dateLong;
						
					int index = Collections.binarySearch( mangas, searchMangaItem, MangaItem.MangaMHashComparator );
					if( index < 0 )
					{
						SyncHelper.importMangaItemFromCloud( searchMangaItem, app );
						app.DBAdapter.insertManga( searchMangaItem );
						// A copy is queued so the reused search object can be reset; each copy
						// gets a random accent colour.
						MangaItem addedManga = new MangaItem();
						addedManga.assign( searchMangaItem );
						addedManga.setAccentColor( MaterialPalette.getRandomColor() );
						items_to_autosync.add( addedManga );
						// Queued mangas are handed to SyncService in groups of 10; the remainder
						// is handed over after the loop.
						if( items_to_autosync.size() >= 10 )
						{
							for( MangaItem _m : items_to_autosync )
							{
								SyncService.importManga( app, _m );
							}
							items_to_autosync.clear();
						}
						
						// Reset before the next fromJson so this object does not carry the
						// inserted manga's chapters or id.
						searchMangaItem.Chapters.clear();
						searchMangaItem.id = Long.MAX_VALUE;
						result = true;
					}
					else
					{
						MangaItem item = mangas.get( index );
						// Cloud data only wins when it is newer; an empty cloud Description keeps
						// the local one.
						if( item.dateLong < searchMangaItem.dateLong )
						{
							item.Title = searchMangaItem.Title;
							item.Author = searchMangaItem.Author;
							if( GlobalStringUtils.isNotEmpty( searchMangaItem.Description ) ) item.Description = searchMangaItem.Description;
							item.Status = searchMangaItem.Status;
							item.ImageLink = searchMangaItem.ImageLink;
							item.Mature = searchMangaItem.Mature;
							item.setGenreLine( searchMangaItem.getGenreLine() );
							item.setDateLong( searchMangaItem.dateLong );
							app.DBAdapter.insertManga( item );
							result = true;
						}
					}
				}
			} while( len == 10 );
			
			if( items_to_autosync.size() > 0 )
			{
				for( MangaItem _m : items_to_autosync )
				{
					SyncService.importManga( app, _m );
				}
			}
			
			app.prefStore.setPrefLong( PREF_MAX_MANGAS_DATE_LONG, new_max_dateLong );
			
			
			// Upload pass over the local list loaded at the start, so mangas just imported are not
			// in it.
			for( MangaItem item : mangas )
			{
				ParserClass parser = app.Parsers.getParserByLocalId( item.parserId );
				if( parser == null ) continue;
				if( !parser.canSync ) continue;

				// A positive dateLong means the manga already has a cloud copy.
				if( item.dateLong > 0 ) continue;
				
				JSONObject itemJson = item.toJson(app);
				long new_dateLong = client.addManga( itemJson );
				// addManga returns 0 on failure; after a retry also fails, the remaining uploads
				// are skipped until the next run.
				if( new_dateLong == 0 )
				{
					new_dateLong = client.addManga( itemJson );
					if( new_dateLong == 0 )
						return result;
				}
				item.setDateLong(new_dateLong);
				app.DBAdapter.insertManga(item);
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return result;
	}

	public static final String JSON_MANGA_SYNC = "manga_sync";
	public static final String JSON_MANGA_LINK = "manga_link";
	public static final String JSON_CATEGORY_SYNC = "syncId";
	/**
	 * One cloud link between a category sync id and a manga sync id, read from the keys
	 * "category_sync", manga_sync and date_long.
	 */
	public static class MangaCategoryLink
	{
		public int categorySyncId;
		public String mangaSyncId;
		public long dateLong;

		public MangaCategoryLink()
		{
		}

		/**
		 * Missing or mistyped keys throw JSONException, which the fetch helpers turn into a null
		 * list.
		 */
		public MangaCategoryLink( JSONObject item ) throws JSONException
		{
			categorySyncId = item.getInt( "category_sync" );
			mangaSyncId = item.getString( JSON_MANGA_SYNC );
			dateLong = item.getLong( JSON_DATE_LONG );
		}
	}

	public static final String JSON_ID = "id";
	public static final String JSON_TITLE = "title";
	public static class MangaCategory
	{
		public String title;
		public int syncId;

		public MangaCategory()
		{
		}

		public MangaCategory( JSONObject item ) throws JSONException
		{
			title = item.getString( JSON_TITLE );
			syncId = item.getInt( JSON_ID );
		}
	}

	static final public String JSON_LINKS = "links";
	static final public String JSON_CATEGORIES = "categories";

	/**
	 * Parses every element; one bad element makes the whole result null, and callers turn that
	 * into a JSONException.
	 */
	public static List<MangaCategoryLink> fetchMangaCategoryLinksFromJSONArray( JSONArray arr )
	{
		List<MangaCategoryLink> links = null;
		try
		{
			links = new ArrayList<MangaCategoryLink>();
			for( int i = 0; i < arr.length(); i++ )
			{
				JSONObject item = arr.getJSONObject( i );
				links.add( new MangaCategoryLink( item ) );
			}
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			links = null;
		}

		return links;
	}


	/**
	 * Linear scan; mangaSyncId must not be null because equals is called on it.
	 */
	public static MangaCategoryLink getMangaCategoryLinkBySyncId( List<MangaCategoryLink> list, int categorySyncId, String mangaSyncId )
	{
		for( MangaCategoryLink item : list )
		{
			if( item.categorySyncId == categorySyncId && mangaSyncId.equals( item.mangaSyncId ) ) return item;
		}
		return null;
	}

	public static List<MangaCategory> fetchMangaCategoriesFromJSONArray( JSONArray arr )
	{
		List<MangaCategory> links = null;
		try
		{
			links = new ArrayList<MangaCategory>();
			for( int i = 0; i < arr.length(); i++ )
			{
				JSONObject item = arr.getJSONObject( i );
				links.add( new MangaCategory( item ) );
			}
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			links = null;
		}

		return links;
	}

	/**
	 * Linear scan by sync id; returns null when the cloud list has no such category.
	 */
	public static MangaCategory getMangaCategory( List<MangaCategory> list, int syncId )
	{
		for( MangaCategory item : list )
		{
			if( item.syncId == syncId ) return item;
		}
		return null;
	}

	/**
	 * Needs an authorized client. Fetches the user record, then syncs credentials, categories and
	 * links when the cloud marks are newer than the local ones, badges and stats totals, and
	 * finally shares when none are stored locally. A missing date key throws JSONException, which
	 * skips the later steps.
	 */
	public void doSyncAccount()
	{
		if(!client.isAuth() )
			return;
			
		try
		{
			JSONObject user = client.getUser();
			if( user == null ) return;
			
			doSyncCredentials(JSON.getObjectSafe( user, "credentials" ));
			
			if( PrefAllowCategoriesSync )
			{
				long category_date_long = user.getLong( "date_long_category" );
				long links_date_long = user.getLong( "date_long_links" );
				boolean updated = false;
	
				// One getCategories call serves both the category and the link step, so it is only
				// fetched when at least one mark is behind.
				if( getMaxCategoryDateLong() < category_date_long
						|| getMaxLinkCategoryDateLong() < links_date_long )
				{
					JSONObject obj = client.getCategories();
					if( obj != null )
					{
						boolean sc = false, sl = false;
						ArrayList<CategoryItem> localCategories = new ArrayList<>();
						CategoryItem.loadItemsFromDb( app, localCategories, true );
	
						if( getMaxCategoryDateLong() < category_date_long )
						{
							// Runs before the link step on the same localCategories list, so any
							// change it makes to those items is visible when links resolve
							// category sync ids.
							sc = syncCategories( obj, localCategories );
							// The mark advances even when the step reports no change; only an
							// exception leaves it unsaved.
							setMaxCategoryDateLong( category_date_long );
						}
	
						if( getMaxLinkCategoryDateLong() < links_date_long )
						{
							sl = syncCategoryLinks( obj, localCategories );
							setMaxLinkCategoryDateLong( links_date_long );
						}
	
						if( sc || sl )
						{
							updated = true;
						}
					}
				}
				// Listeners are told the library changed only if a category or link was saved or
				// removed.
				if( updated )
					app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
			}
			
			syncBadges(user);

			if( !app.DBAdapter.anyShares() )
			{
				app.socialSync.doUpdateShares();
			}

		}
		catch( UnsupportedEncodingException e )
		{
			e.printStackTrace();
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Cloud credentials are loaded into each local storage that is not authorized yet and that
	 * entry is dropped from the map. Entries left in the map are the ones the cloud lacks or that
	 * were already authorized locally, and every authorized one among them is appended to the
	 * cloud.
	 */
	void doSyncCredentials(JSONObject credentials)
	{
		try
		{
			Map<String, CloudStorage> cloudStorageMap = new HashMap<>();
			cloudStorageMap.put(app.dropboxParser.getKey(), app.dropboxParser);
			cloudStorageMap.put(app.googleDriveParser.getKey(), app.googleDriveParser);
			cloudStorageMap.put(app.yandexDiskParser.getKey(), app.yandexDiskParser);
	
			if(credentials != null){				
				JSONArray keysArray = credentials.names();
				if(keysArray != null && keysArray.length() > 0){
					for(int i=0; i<credentials.names().length(); i++)
					{
						String key = credentials.names().getString(i);
						CloudStorage parser = cloudStorageMap.get(key);
						if(parser != null && !parser.isAuth())
						{
							// The cloud stores each credential as a JSON string, so it is parsed
							// into an object before loading.
							parser.loadCredentalsFromJson(new JSONObject(JSON.getStringSafe(credentials, key, null)));
							
							cloudStorageMap.remove(key);
						}
					}
				}
			}
	
			// upload credentials of storages authorized locally but not present in the cloud
			JSONObject res = new JSONObject();
			for(String key : cloudStorageMap.keySet()){
				CloudStorage parser = cloudStorageMap.get(key);
				
				if(parser.isAuth()){
					res.put(key, parser.credentalsToJson());
				}				
			}
			
			if(res.length() > 0)
			try
			{
				client.appendCredentials(res);
			}
			catch( UnsupportedEncodingException e )
			{
				e.printStackTrace();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Applies each cloud link to local data, then uploads local links never sent and deletes local
	 * links the cloud no longer has. Returns true when the cloud pass or a deletion changed local
	 * rows.
	 */
	private boolean syncCategoryLinks( JSONObject obj, ArrayList<CategoryItem> localCategories ) throws JSONException, UnsupportedEncodingException
	{
		List<MangaCategoryLink> cloudCategoryLinks;
		boolean needSave = false;
		
		LinkCategory tempLink = new LinkCategory();
		MangaItem tempManga = MangaItem.CreateMangaItem();
		
		ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
		MangaItemsHelper.loadItemsCursor( mangas, app.DBAdapter.getAllMangaCursor( false ), app.Parsers, true );
		// Sorted by sync id for the cloud pass, then re-sorted by local id below for the upload
		// pass; each lookup needs its own order.
		Collections.sort( mangas, SortHelper.comparatorBySyncId );
		
		ArrayList<LinkCategory> localLinks = new ArrayList<LinkCategory>();
		LinkCategory.loadItemsFromDb( app, localLinks, Long.MAX_VALUE );
		Collections.sort( localLinks, SortHelper.comparatorLinks );
		
		if( obj.has( JSON_LINKS ) )
		{
			cloudCategoryLinks = fetchMangaCategoryLinksFromJSONArray( obj.getJSONArray( JSON_LINKS ) );
			if( cloudCategoryLinks == null )
				throw new JSONException( JSON_LINKS );

			for( MangaCategoryLink link : cloudCategoryLinks )
			{
				if( SyncHelper.syncLinkMangaWithCategory( app, mangas, localCategories, localLinks, link, tempLink, tempManga ) )
					needSave = true;
			}
		}
		else
		{
			// With no "links" key the cloud list is empty, so every local link with a positive
			// dateLong is deleted below.
			cloudCategoryLinks = new ArrayList<MangaCategoryLink>();
		}

		Collections.sort( mangas, SortHelper.comparatorByLocalId );
		ArrayList<LinkCategory> newLinks = new ArrayList<>();

		for( LinkCategory item : localLinks )
		{
			// dateLong of 0 or less marks a link never uploaded; missing manga or category sync
			// ids are filled from local rows, and a link that cannot be resolved is skipped for
			// this run.
			if( item.dateLong <= 0 )
			{
				if( item.mangaSync == null )
				{
					tempManga.id = item.mangaId;
					MangaItem mangaItem = SortHelper.findItemFromSortList( tempManga, mangas, SortHelper.comparatorByLocalId );
					if( mangaItem == null )
						continue;
					else
						item.mangaSync = mangaItem.syncId;
				}

				if( item.categorySync < 0 )
				{
					CategoryItem ci = CategoryItem.getByLocalId( item.categoryId, localCategories );
					if( ci == null )
						continue;
					else
						item.categorySync = ci.syncId;
				}

				if( item.mangaSync != null && item.categorySync >= 0 )
				{
					newLinks.add( item );
					// A batch is flushed once it holds more than 20 links, so full batches have
					// 21.
					if( newLinks.size() > 20 )
					{
						// Rows are written only when the upload succeeds; a failed batch keeps
						// dateLong at 0 or less and is tried again next sync.
						if( client.arrayLinksMangaWithCategory( newLinks ) )
							app.DBAdapter.insertLinksToCategories( newLinks );
						newLinks.clear();
					}
				}
			}
			else
			{
				// A link that was uploaded but is absent from the cloud list is treated as deleted
				// in the cloud.
				if( getMangaCategoryLinkBySyncId( cloudCategoryLinks, item.categorySync, item.mangaSync ) == null )
				{
					needSave = true;
					app.DBAdapter.removeLinkToCategories( item.id, Long.MAX_VALUE, Long.MAX_VALUE, true );
				}
			}
		}

		if( newLinks.size() > 0 )
		{
			if( client.arrayLinksMangaWithCategory( newLinks ) )
				app.DBAdapter.insertLinksToCategories( newLinks );
			newLinks.clear();
		}

		return needSave;
	}

	/**
	 * Merges cloud categories into local ones, deletes local categories whose sync id the cloud
	 * lacks, and uploads those without a sync id. A missing "categories" key means an empty cloud
	 * list, which deletes every synced local category.
	 */
	private boolean syncCategories( JSONObject obj, ArrayList<CategoryItem> localCategories ) throws JSONException, UnsupportedEncodingException
	{
		boolean needSave = false;
		List<MangaCategory> cloudCategories;

		if( obj.has( JSON_CATEGORIES ) )
		{
			cloudCategories = fetchMangaCategoriesFromJSONArray( obj.getJSONArray( JSON_CATEGORIES ) );
			if( cloudCategories == null )
				throw new JSONException( JSON_CATEGORIES );
		}
		else
		{
			cloudCategories = new ArrayList<MangaCategory>();
		}

		if( SyncHelper.syncCategoriesAndJSONArray( app, localCategories, cloudCategories ) )
			needSave = true;

		ArrayList<CategoryItem> newCategories = new ArrayList<>();
		for( CategoryItem item : localCategories )
		{
			// Rows with id 0 and rows marked removed take no part in upload or deletion.
			if( item.id == 0 ) continue;
			if( item.removed ) continue;
			if( item.syncId < 0 )
			{
				newCategories.add( item );
			}
			else
			{
				if( getMangaCategory( cloudCategories, item.syncId ) == null )
				{
					app.DBAdapter.removeCategory( item.id );
					needSave = true;
				}
			}
		}

		if( newCategories.size() > 0 )
		{
			// The server reply describes the added categories and is merged back in the same way
			// as the fetched list.
			JSONArray res = client.addCategories( newCategories );
			cloudCategories = fetchMangaCategoriesFromJSONArray( res );
			if( cloudCategories == null )
				throw new JSONException( JSON_CATEGORIES );
			if( SyncHelper.syncCategoriesAndJSONArray( app, localCategories, cloudCategories ) )
				needSave = true;
		}

		return needSave;
	}

	public static final String JSON_BADGES = "badges";
	public static final String JSON_SUMMARY = "summary";
	
	/**
	 * Grants locally each cloud badge that is known and not yet granted, marked as shown, then
	 * sends the granted badges the cloud lacks together with the listening times.
	 */
	private void syncBadges(JSONObject obj) throws JSONException, UnsupportedEncodingException
	{
		ArrayList<String> cloudItems = new ArrayList<>();

		if( obj.has( JSON_BADGES ) )
		{
			JSONArray arr = obj.getJSONArray( JSON_BADGES );
			for(int i=0; i<arr.length(); i++)
			{
				// Each badge entry is a string holding a JSON object, hence the second parse.
				JSONObject item = new JSONObject(arr.getString( i ));
				String id = item.getString( JSON_ID );
				cloudItems.add( id );
				BaseAchievement achiement = app.achievementHelper.getAchievementById( id );
				if( achiement == null ) continue;
				if( achiement.getGranted() ) continue;
				achiement.grant( item.getString( JSON_SUMMARY ) );
				achiement.showed = true;
				achiement.save();
			}
		}

		// Stays null when every local badge is already in the cloud, and is passed on as null.
		JSONArray arr = null;
		for(BaseAchievement achiement : app.achievementHelper.achievements)
		{
			if( !achiement.getGranted() ) continue;
			if( cloudItems.contains( achiement.id ) ) continue;
			if( arr == null ) arr = new JSONArray();
			JSONObject o = new JSONObject(  );
			o.put( JSON_ID, achiement.id );
			o.put( JSON_SUMMARY, achiement.summary );
			arr.put( o );
		}
		
		// Order is month, year, all time.
		JSONArray times = new JSONArray(  );
		times.put( app.statListening.getMonth() );
		times.put( app.statListening.getYear() );
		times.put( app.statListening.getAllTime() );

		client.setBadgesAndTimes( arr, times );
	}

	/**
	 * When no stat has been synced yet, merges cloud stats into local ones, rebuilds the month,
	 * year and all-time totals from the local rows and saves them. It then uploads unsynced stats
	 * and stores them again on success.
	 */
	public void doSyncStats()
	{
		try
		{
			if( !app.DBAdapter.getStatsAnySynced() )
			{
				ArrayList<StatItem> itemsFromCloud = client.getStats( null, 0 );
				if( itemsFromCloud != null )
				{
					ArrayList<StatItem> itemsFromLocal = app.DBAdapter.getStat( 0, 0, 0, 0 );
					// With local rows present only cloud items absent locally, by comparatorStats,
					// are inserted, to avoid duplicates; with none, all cloud items are inserted.
					if( itemsFromLocal.size() > 0 )
					{
						ArrayList<StatItem> itemsToSave = new ArrayList<StatItem>();
						Collections.sort( itemsFromLocal, StatItem.comparatorStats );
						for( StatItem item : itemsFromCloud )
						{
							int index = Collections.binarySearch( itemsFromLocal, item, StatItem.comparatorStats );
							if( index < 0 )
							{
								itemsToSave.add( item );
							}
						}
						app.DBAdapter.insertStats( itemsToSave );
					}
					else
					{
						app.DBAdapter.insertStats( itemsFromCloud );
					}
				}

				ArrayList<StatItem> allItemsFromLocal = app.DBAdapter.getStat( 5, -1, -1, -1 );
				Calendar cal = Calendar.getInstance();
				int thisMonth = cal.get( Calendar.MONTH );
				// Subtracting 1900 gives years counted from 1900, matching item.year;
				// Calendar.MONTH is zero-based.
				int thisYear = cal.get( Calendar.YEAR ) - 1900;

				StatField _allTime = new StatField( "" );
				StatField _year = new StatField( "" );
				StatField _month = new StatField( "" );

				for( StatItem item : allItemsFromLocal )
				{
					_allTime.incValues( item.time, item.count );
					// Month totals are counted only inside the current year, so the same month of
					// another year is not added.
					if( item.year == thisYear )
					{
						_year.incValues( item.time, item.count );
						if( item.month == thisMonth )
						{
							_month.incValues( item.time, item.count );
						}
					}
				}

				app.statListening.commonStatArray.month.value = _month.value;
				app.statListening.commonStatArray.month.count = _month.count;
				app.statListening.commonStatArray.year.value = _year.value;
				app.statListening.commonStatArray.year.count = _year.count;
				app.statListening.commonStatArray.alltime.value = _allTime.value;
				app.statListening.commonStatArray.alltime.count = _allTime.count;
				app.statListening.commonStatArray.save();
			}

			ArrayList<StatItem> items = app.DBAdapter.getStatsUnsynced();

			if( items.size() > 0 )
			{
				if( client.addStats( items ) )
				{
					app.DBAdapter.insertStats( items );
				}
			}

		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		catch( UnsupportedEncodingException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cloud dateLong after saving it on the local manga, or null when the cloud has no
	 * such manga, import is not allowed, or no positive date came back. For a manga already in the
	 * cloud library it also copies chapter read flags onto local chapters.
	 */
	private Long uploadManga(MangaItem item, boolean allowImport) throws Exception {
		JSONObject obj = client.getSiteMangaByMHash( item.mhash );

		Long dateLong = null;

		if( obj != null )
		{
			if(!JSON.getBooleanSafe(obj, "in_library", false))
			{
				if( allowImport )
				{
					dateLong = client.addManga( item.toJson( app ) );
				}else{
					return null;
				}
			}
			else
			{
				dateLong = obj.getLong( BelbeRoSync.JSON_DATE_LONG );

				JSONArray chaps = JSON.getArraySafe(obj, "items");
				if( chaps != null && chaps.length() > 0 )
				{
					// item.Chapters is reordered in place; the second list holds the same chapter
					// objects sorted by phash, so a flag set through either list reaches the same
					// chapter.
					if( item.Chapters.size() == 0 ) item.loadChapters( app );
					ArrayList<BaseChapterItem> chapters_sorted_phash = new ArrayList<BaseChapterItem>();
					chapters_sorted_phash.addAll( item.Chapters );
					Collections.sort( item.Chapters, ChapterItem.comparatorChaptersByCHash);
					Collections.sort( chapters_sorted_phash, ChapterItem.comparatorChaptersByPhash);

					// match cloud chapters by chapter hash first, then by link hash
					ChapterItem chapterSearch = new ChapterItem( item.mhash );
					for( int i = 0; i < chaps.length(); i++ )
					{
						obj = chaps.getJSONObject( i );
						JSONArray chashs = obj.getJSONArray( "chashs" );
						boolean isRead =JSON.getBooleanSafe( obj, "is_read", false );
						boolean found = false;
						for( int j = 0; j < chashs.length(); j++ )
						{
							chapterSearch.chash = chashs.getString( j );
							// Each cloud chapter may list several chapter hashes; the first match
							// wins and the link-hash lookup is skipped.
							int index = Collections.binarySearch( item.Chapters, chapterSearch, ChapterItem.comparatorChaptersByCHash );
							if( index >= 0 )
							{
								found = true;
								BaseChapterItem localChapter = item.Chapters.get( index );
								localChapter.setRead( isRead );
								break;
							}
						}

						if( !found )
						{
							chapterSearch.phash = ChapterItem.getPhash( obj.getString( "link" ) );

							int index = Collections.binarySearch( chapters_sorted_phash, chapterSearch, ChapterItem.comparatorChaptersByPhash );
							if( index >= 0 )
							{
								BaseChapterItem localChapter = chapters_sorted_phash.get( index );
								localChapter.setRead( isRead );
							}
						}
					}

				}
			}
		}

		if( dateLong != null && dateLong > 0 )
		{
			item.setDateLong(dateLong);
			app.DBAdapter.insertManga(item);
			return dateLong;
		}else{
			return null;
		}

	}

	/**
	 * Works on a copy of sourceItem in a background task. The listener gets onStartSync at once,
	 * then onEndSync(true, date) or onEndSync(false, 0) after the task; nothing happens without
	 * auth.
	 */
	public void asyncMangaSync(MangaItem sourceItem, final boolean allowImport, final AsyncHelper.OnSyncProcessListener listener){

		if(!isAuth())
			return;

		if( listener != null )
			listener.onStartSync();

		final MangaItem item = new MangaItem();
		item.assign(sourceItem);

		new AsyncTaskEx<MangaItem, Object, Long>(){

			@Override
			protected void onProgressUpdate( Object... values )
			{
				// Forwards only the first progress value, when present.
				if(listener != null && values.length > 0)
					listener.onProgressSync(values[0]);
			}

			@Override
			protected Long doInBackground( MangaItem... params )
			{
				try{
					return uploadManga(params[0], allowImport);
				}catch( Exception e )
				{
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute( Long result )
			{
				if( listener != null )
				{
					if(result == null) {
						listener.onEndSync(false, 0L);
					}else{
						listener.onEndSync( true, result );
					}
				}
			}
		}.execute(item);
	}

	/**
	 * Removes a manga from the cloud by its link in the background; a null result, including after
	 * an exception, is reported as failure with 0.
	 */
	public void asyncRemoveManga( final String mangaLink, final AsyncHelper.OnSyncProcessListener listener ){
		if(!isAuth())
			return;

		if( listener != null )
			listener.onStartSync();

		new AsyncTaskEx<Void, Void, Long>(){

			@Override
			protected Long doInBackground( Void... params )
			{
				try{
					return client.removeManga(mangaLink);
				}catch( Exception e )
				{
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute( Long result )
			{
				if( listener != null )
				{
					if(result == null) {
						listener.onEndSync(false, 0L);
					}else{
						listener.onEndSync( true, result );
					}
				}
			}
		}.execute();
	}


	/**
	 * Removes the category in the cloud when it is marked removed, otherwise adds it; the local
	 * row is saved only when the returned sync id is positive.
	 */
	public void asyncMakeCategory(final CategoryItem category)
	{
		if( !isAuth() || !PrefAllowCategoriesSync ) return;
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground( Void... voids )
			{
				try
				{
					if( category.removed )
						client.removeCategory( category.Title, category.syncId );
					else
					{
						category.syncId = client.addCategory( category.Title );
						if( category.syncId > 0 )
							app.DBAdapter.insertCategory( category );
					}
				}
				catch( UnsupportedEncodingException e )
				{
					e.printStackTrace();
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Handles either one link or a list; an empty list returns at once and a null link with a null
	 * list does nothing. List mode mutates the caller's list.
	 */
	public void asyncMakeLinkMangaWithCategory( final LinkCategory linkCategory, final ArrayList<LinkCategory> links )
	{

		if(!isAuth() || !PrefAllowCategoriesSync)
			return;

		if( links != null && links.size() == 0 ) return;

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground( Void... voids )
			{
				try
				{
					if( linkCategory != null )
					{
						// A removed link is only deleted in the cloud; an added one is saved
						// locally once the cloud returns a positive dateLong.
						if( linkCategory.removed )
							client.removeLinkMangaWithCategory( linkCategory );
						else
						{
							linkCategory.dateLong = client.addLinkMangaWithCategory( linkCategory );
							if( linkCategory.dateLong > 0 )
								app.DBAdapter.insertLinkToCategories( linkCategory );
						}
					}
					else if( links != null )
					{
						// Walks backwards so removing index i does not shift the entries still to
						// visit; removed links are deleted in the cloud and dropped before the
						// batch upload.
						for( int i = links.size() - 1; i >= 0; i-- )
						{
							LinkCategory lnk = links.get( i );
							if( lnk.removed )
							{
								client.removeLinkMangaWithCategory( lnk );
								links.remove( i );
							}
						}

						if( client.arrayLinksMangaWithCategory( links ) )
						{
							app.DBAdapter.insertLinksToCategories( links );
							app.DBAdapter.insertLinksToCategories( links );
						}

					}
				}
				catch( UnsupportedEncodingException e )
				{
					e.printStackTrace();
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}


}
