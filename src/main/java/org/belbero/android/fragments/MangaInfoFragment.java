package org.belbero.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.CharInfoActivity;
import org.belbero.android.activity.CharactersActivity;
import org.belbero.android.adapters.CommentsView;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.helpers.GlobalDataHelper;
import org.belbero.android.helpers.MangaCoverLoaderAsyncTask;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.helpers.StatListening;
import org.belbero.android.items.CommentItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.belbero.android.stat.MangaStatArray;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.ShareUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.common.helpers.WikiHelper;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaInfoFragment extends BaseMangaFragment implements View.OnClickListener {
	public static final String TAG = "MangaInfoFragment";
	public static final String KEY_MANGA_INFO_CACHE_LOGO = "cache_logo";
	public static final String KEY_MANGA_INFO_ADD = "cache_add";
	
	public static boolean PrefAllowDisqus = true;

	public static final int MAX_SHOW_CHARS_COUNT = 7; 
	
    public String cacheLogo = "";
    private View mContentView;
    private boolean isAddProc;

    private TextView titleText;
	private TextView authorText;
	private TextView linkText;
	private TextView belberoLinkText;
	private TextView descrText;
	private TextView statusText;
	private TextView countText;
	private TextView genreText;
	private TextView wikiText;
	private View matureLayout;
	private ImageView imageMangaLogo;

	BitmapHackFactory factory = new BitmapHackFactory(true);
	
	private ImageButton shareButton;
	private ViewGroup statusLayout;
	private ViewGroup likesLayout;
	private ViewGroup statsExpandLayout;
	private ViewGroup statsLayout;
	private ViewGroup charsLayout;
	private Button charsMore;

	private ReadedTimeFragment.StatTimers timers;
	private MangaStatArray mangaStatArray;

	private CommentsView mCommentsAdapter;

	private ParserClass mParser;

	private ListView mContentList;
	private View replyLayout;

	private MangaCoverLoaderAsyncTask loaderCover;
    private ViewGroup charsHolderLayout;
	
    private View.OnClickListener charClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CharacterItem char_ =  (CharacterItem)v.getTag();
			CharInfoActivity.showCharacter(getActivity(), char_.id, mManga.Title);
		}
		
	};
	
    public MangaInfoFragment() {
    	super();
    	setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreate");
        
        View v = inflater.inflate(R.layout.manga_page, null);
        
        mContentList = (ListView) v.findViewById(android.R.id.list);
        mContentList.setDivider(null);

        mContentView = View.inflate(mActivity, R.layout.manga_page_header, null);
        mContentList.addHeaderView(mContentView);
        if(mApp.mw7sync.isAuth()) {
        	replyLayout = View.inflate(mActivity, R.layout.reply_field, null);
        	mContentList.addHeaderView(replyLayout);
        }
        
        // comments start loading once the placeholder row is rendered
    	PreloadComments preAdapter = new PreloadComments(getActivity(), new OnRendering() {
			public void onRenderingView(int position) {
				startLoadComments();
			}
		});
    	mContentList.setAdapter(preAdapter);
        
        mangaStatArray = new MangaStatArray(mApp, null);

        Intent intent = mActivity.getIntent();
        isAddProc = intent.getBooleanExtra(KEY_MANGA_INFO_ADD, false);
        cacheLogo = intent.getStringExtra(KEY_MANGA_INFO_CACHE_LOGO);
        
        if (isAddProc) {
        	v.findViewById(R.id.manga_bottom_layout).setVisibility(View.VISIBLE);
        	v.findViewById(R.id.button_add).setOnClickListener(this);
	        v.findViewById(R.id.button_cancel).setOnClickListener(this);
        }

		initCtrls();
        
        mApp.globalData.mangasDataObservable.addObserver(mangaObserver);        
        return v;
    }
    
    private Observer mangaObserver = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			if(mManga != null && data instanceof GlobalDataHelper.Syncer) {
				
				@SuppressWarnings("unchecked")
				GlobalDataHelper.Syncer<MangaItem> syncer = (GlobalDataHelper.Syncer<MangaItem>)data;
				if(syncer.item.id == mManga.id) {
					mManga.assignPartial(syncer.item, syncer.key);
					mangaStatArray.load();
					reopenManga(imageFileName);
				}
				
			}
		}
	}; 
	
	@Override
	public void onDetach() {
		super.onDetach();
		charsHolderLayout = null;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if(!isAddProc) {
			inflater.inflate(R.menu.info, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) { 
	    case R.id.mi_edit: {
	    	EditFragment.showEditMangaDialog(getActivity(), mManga);
	    	break;
	    	}
	    }		
		return super.onOptionsItemSelected(item);
	}	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void initCtrls() {
        imageMangaLogo = (ImageView)mContentView.findViewById(R.id.manga_logo);
        titleText = (TextView)mContentView.findViewById(R.id.manga_info_title);
        authorText = (TextView)mContentView.findViewById(R.id.manga_info_author);
        linkText = (TextView)mContentView.findViewById(R.id.manga_info_link);
        belberoLinkText = (TextView)mContentView.findViewById(R.id.belbero_link);
        wikiText = (TextView)mContentView.findViewById(R.id.manga_wiki);
        genreText = (TextView)mContentView.findViewById(R.id.manga_info_genre);
        statusText = (TextView)mContentView.findViewById(R.id.manga_status);
        countText = (TextView)mContentView.findViewById(R.id.manga_chapters_count);
        descrText = (TextView)mContentView.findViewById(R.id.manga_info_description);
        statusLayout = (ViewGroup)mContentView.findViewById(R.id.layout_status);
        likesLayout = (ViewGroup)mContentView.findViewById(R.id.layout_likes);
        matureLayout = mContentView.findViewById(R.id.manga_mature_layout);
       
        timers = new ReadedTimeFragment.StatTimers(mContentView, mangaStatArray);
        
        statsLayout = (ViewGroup)mContentView.findViewById(R.id.layout_stats);
        statsExpandLayout = (ViewGroup)mContentView.findViewById(R.id.layout_stats_expand);
        charsMore = (Button)mContentView.findViewById(R.id.chars_more);
        charsHolderLayout = (ViewGroup)mContentView.findViewById(R.id.chars_holder_layout);
        charsLayout = (ViewGroup)mContentView.findViewById(R.id.chars_layout);
        
		statsLayout.setOnClickListener(this);
		charsMore.setOnClickListener(this);
        wikiText.setVisibility(View.GONE);
        
		mContentView.findViewById(R.id.copy_belbero_link).setOnClickListener(this);
		mContentView.findViewById(R.id.share_belbero_link).setOnClickListener(this);
        shareButton = (ImageButton)mContentView.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        if(mApp.mw7sync.isAuth()) {
	        likesLayout.setVisibility(View.VISIBLE);
	        initReplyLayoutCtrls();
        } else {
        	likesLayout.setVisibility(View.GONE);
        }
    }
    
    boolean canReply() {
    	return (mParser instanceof CustomParser && mApp.mw7sync.isAuth()); 
    }
    
    boolean canSync() {
    	return mParser != null && (mParser instanceof CustomParser);
    }
    
    void initReplyLayoutCtrls() {
    	if(replyLayout != null) {
	    	final EditText commentEdit = (EditText)replyLayout.findViewById(R.id.reply_edit);
	    	final ImageButton commentSubmit = (ImageButton)replyLayout.findViewById(R.id.reply_submit);
	    	commentSubmit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(mManga == null) 
						Toast.makeText(mApp.getApplicationContext(), R.string.process_loading, Toast.LENGTH_SHORT).show();
					else {					
						commentEdit.setEnabled(false);
						commentSubmit.setEnabled(false);
						mApp.socialSync.asyncShare(commentEdit.getText().toString(), mManga, null, new AsyncHelper.OnWorkResult() {
							public void onResult(Object data) {
								commentEdit.setEnabled(true);
								commentSubmit.setEnabled(true);
								finishLoadComments();
								if(data != null) {
									mCommentsAdapter.addComment((CommentItem)data);
								}
							}
						});
						commentEdit.setText("");
					}
				}
			});
    	}
    }

    void setShareButtonState(ImageButton btn, Boolean shared) {
    	if(shared != null) {
	    	btn.setImageResource(shared ? R.drawable.ic_heart_white : R.drawable.ic_heart_empty_white);
	    	btn.setEnabled(true);
    	} else {
	    	btn.setImageResource(R.drawable.ic_heart_empty_white);	
	    	btn.setEnabled(false);
    	}
    }
    
	boolean loadingStarted;
    private void startLoadComments() {
    	if(canSync() && !loadingStarted) {
    		loadingStarted = true;
	    	mApp.socialSync.asyncLoadComments(null, mManga.mhash, null, null, new AsyncHelper.OnWorkResult() {
				
				public void onResult(Object data) {
					finishLoadComments();
					if(data != null) {
						mCommentsAdapter.addComments((List<CommentItem>)data);
					}
				}
			});
    	} else mContentList.post(new Runnable() {
    		public void run() {
    			finishLoadComments();
    		}
    	});
    }
    
    private void finishLoadComments() {
    	if(mCommentsAdapter == null) {
    		// store scroll pos 
       	 	int index = mContentList.getFirstVisiblePosition();
       	 	View v = mContentList.getChildAt(0);
       	 	int top = (v == null) ? 0 : v.getTop();
       	    
    		mCommentsAdapter = new CommentsView(mActivity);
    		mContentList.setAdapter(mCommentsAdapter);
    		mContentList.setSelectionFromTop(index, top);
    	}
    }
    
    public void makeWikiUrl(final MangaItem manga) {
    	String wikiUrl = manga.getWiki();
    	if(wikiUrl != null) {
    		if(wikiUrl.length()==0) 
    			return;
    		else {
    			wikiText.setText(wikiUrl);
        		wikiText.setVisibility(View.VISIBLE);
        		return;
    		}
    	}
    			
    	new AsyncTaskEx<String, Void, String>() {
    		@Override
    		protected String doInBackground(String... params) {
    			try {
    				return WikiHelper.getWikiUrl(params[0]);
    			} catch(JSONException e) { e.printStackTrace(); }
    			catch(UnsupportedEncodingException e) {e.printStackTrace();}
    			return null;
    		}
    		
    		@Override
    		protected void onPostExecute(String result) {
    			manga.setWiki(result);
    			if(result != null && result.length() > 0) {
    				wikiText.setText(result);
    				wikiText.setVisibility(View.VISIBLE);
    			}
    		};
		}.execute(manga.Title);
    	
    }
    
	AsyncTask<Void, Void, ArrayList<CharacterItem>> task;
	public void makeCharsGallery(final List<CharacterItem> charsItems) {
		if(charsHolderLayout == null) return;
		
		if(charsItems == null || charsItems.size() == 0) {
			charsHolderLayout.setVisibility(View.GONE);
			charsMore.setVisibility(View.GONE);
			return;
		}
		
		imageFetcher = mApp.getImageFetcher(getActivity());
		imageFetcher.setImageFadeIn(false);
		
		LayoutInflater mInflater = mActivity.getLayoutInflater();
		
		Collections.shuffle(charsItems);
		int count = 0;
		for(CharacterItem char_ : charsItems) {
			View layout = mInflater.inflate(R.layout.tile_char, null);
			
			assert layout != null;
			
			ImageView image = (ImageView)layout.findViewById(R.id.char_image);
			TextView text = (TextView)layout.findViewById(R.id.char_name);
			
			image.setImageBitmap(null);
			
			if(GlobalStringUtils.isNotEmpty(char_.cover)) {
				imageFetcher.loadImage(char_.cover, image);
			} else {
				image.setImageResource(R.drawable.breaker);
			}
			
			layout.setBackgroundResource(R.drawable.button_tools_back);
			text.setText(char_.name);
			
			layout.setOnClickListener(charClickListener);
			
			layout.setTag(char_);
			charsLayout.addView(layout);
			
			if(++count >= MAX_SHOW_CHARS_COUNT) break;
		}
		
		if(charsItems.size() <= MAX_SHOW_CHARS_COUNT)
			charsMore.setVisibility(View.GONE);
		
		if(charsItems.size() > 0) {
			charsHolderLayout.setVisibility(View.VISIBLE);
			charsMore.setVisibility(charsItems.size() > MAX_SHOW_CHARS_COUNT ? View.VISIBLE : View.GONE);
		}
	}
	
    @Override
    public void onDestroyView() {
    	charsHolderLayout = null;
    	Log.d(TAG, "onDestroy");
    	mApp.globalData.mangasDataObservable.deleteObserver(mangaObserver);
    	if(loaderCover != null) 
    		if(loaderCover.getStatus() == AsyncTaskEx.Status.RUNNING) {
    			loaderCover.cancel(true);
    		}
    	
		isAddProc = false;
		super.onDestroyView();
    }
    
	@Override 
    public void loadManga(MangaItem manga) {
    	super.loadManga(manga);
    	
    	mangaStatArray.manga = manga;
    	mangaStatArray.load();
    	mParser = mApp.Parsers.getParserByLocalId(manga.parserId);
		
	    String imageFile;
	    if(isAddProc && !GlobalStringUtils.isEmpty(cacheLogo))
	    	imageFile = cacheLogo;
	    else 
	    	imageFile = mManga.getImageFile();
	    
		imageFileName = imageFile;
		reopenManga(imageFileName);
		
		if(imageFileName != null && GlobalStringUtils.isNotEmpty(imageFileName) && GlobalStringUtils.isNotEmpty(mManga.ImageLink) && !(new File(imageFileName)).exists()) {
			loaderCover = new MangaCoverLoaderAsyncTask(mParser, mManga, onCoverDownloadListener);
			loaderCover.execute(mManga.ImageLink, imageFileName);
		}	
		
		if(canSync()) {
			setShareButtonState(shareButton, null);			
			mApp.socialSync.isSharedManga(mManga.mhash, new AsyncHelper.OnWorkResult() {
				public void onResult(Object data) {
					setShareButtonState(shareButton, (Boolean)data);
				}
			});
	        } else {
		        likesLayout.setVisibility(View.GONE);
	        }
		
		if(!isAddProc)
			mApp.commonSync.characters(manga, task, new AsyncHelper.OnWorkResult() {
				public void onResult(Object data) {
					if(data != null && fragment.isResumed())
						makeCharsGallery((List<CharacterItem>) data);
				}
			});
    }
    
	MangaCoverLoaderAsyncTask.OnCoverDownloadListener onCoverDownloadListener = new MangaCoverLoaderAsyncTask.OnCoverDownloadListener() {
		@Override
		public void onDownload(Bitmap value) {
			if(value != null)
				imageMangaLogo.setImageBitmap(value);
		}
	};

	private String imageFileName = "";
	private ImageFetcher imageFetcher;
    
	public void onClick(final View v) {
		switch(v.getId()) {
		case R.id.button_cancel: {
				mActivity.setResult(Activity.RESULT_CANCELED);
				mActivity.finish();
			}break;
		case R.id.button_add: {
				if(cacheLogo != null)
					GlobalFilesUtils.copyFile(cacheLogo, mManga.getImageFile(), true, null);
				
				final MangaItem manga = mManga;
				
				mApp.DBAdapter.insertManga(manga);
				mApp.globalData.addManga(manga);
				
				if(mApp.mw7sync.isAuth()) {
					mApp.mw7sync.asyncMangaSync(manga, BelbeRoSync.PrefAllowMangasSync, new AsyncHelper.OnSyncProcessListener() {
						public void onStartSync() {
						}
						public void onProgressSync(Object progress) {
						}
						
						public void onEndSync(boolean result, long dateLong) {
							manga.dateLong = dateLong;
							mApp.globalData.setManga(manga, MangaItem.KEY_SET_SYNC);
						}
					});
				}

				mActivity.sendBroadcast((new Intent("_tab_ind_"))
						.putExtra("tab_ind_name", "tab_lib"));

				Intent returnIntent = new Intent();
				returnIntent.putExtra("manga", manga);
				returnIntent.putExtra("manga_id", manga.id);
				mActivity.setResult(Activity.RESULT_OK, returnIntent);
				mActivity.finish();
			}break;
			
		case R.id.share_button:{
				if(mManga != null) {
					v.setEnabled(false);
					mApp.socialSync.asyncShare(null, mManga, null, new AsyncHelper.OnWorkResult() {
						
						public void onResult(Object data) {
							v.setEnabled(true);
							setShareButtonState(shareButton, true);
						}
					});
				}
			}break;
			
		case R.id.share_belbero_link:{
			String path = mManga.getImageFile();
		    if (cacheLogo != null) path = cacheLogo;
			ShareUtils.shareMessageAndImage(
					mActivity, 
					mActivity.getString(R.string.title_share),
					mManga.Title + " " + belberoLinkText.getText(),
					path,PrefsStoreHelper.PrefSocialTag);
			}break;
			
		case R.id.copy_belbero_link:{
			ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText(belberoLinkText.getText());
		    Toast.makeText(mActivity.getApplicationContext(), mApp.getString(R.string.toast_mw_link_copied), Toast.LENGTH_SHORT).show();
			}break;
			
		case R.id.chars_more:
			if(mManga != null) {
				CharactersActivity.showCharacters(getActivity(), mManga.id, mManga.Title);
			}
			break;
			
		case R.id.layout_stats:
				if(statsExpandLayout.getVisibility()==View.VISIBLE) {
					statsExpandLayout.setVisibility(View.GONE);
				} else {
					statsExpandLayout.setVisibility(View.VISIBLE);
					timers.updateFields(true);
				}
				break;
		}
	}
    
	public interface OnRendering { 
		void onRenderingView(int position);
	}
	
	public static class PreloadComments extends BaseAdapter {
		OnRendering onRendering;
		Context context;
		public PreloadComments(Context context, OnRendering onRendering) {
			this.context = context;
			this.onRendering = onRendering;
		}
		@Override
		public int getCount() {
			return 1;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(onRendering != null) onRendering.onRenderingView(position);
			if(view==null) {
			     view = View.inflate(context, R.layout.load_progress, null);
			}
			return view;
		}
	}
	
    void reopenManga(String imageFile) {
    	titleText.setText(mManga.Title);
    	authorText.setText(mManga.Author);
    	linkText.setText(mManga.getMangaLink());

    	if(mManga.mhash != null && canSync()) {
    		belberoLinkText.setVisibility(View.VISIBLE);
    		belberoLinkText.setText("http://manga-site.example/manga/"+mManga.mhash);
    	} else
    		belberoLinkText.setVisibility(View.GONE);
    	
    	if(mManga.Description != null)
			descrText.setText(Html.fromHtml(mManga.Description));

    	String genres = "";
    	for (int i = 0; i < mManga.GenreList.size(); i++) {
    		BaseMangaItem.MangaGenre g = mManga.getGenreItem(i);
    		if (!genres.equals("")) {
    			genres += ", ";
    		}
    		genres += MangaItemHelper.MangaGenreToString(g, mActivity);
    	}
    	genreText.setText(genres);
    	
        if (canSync()) {
        	
        } else {
        	likesLayout.setVisibility(View.GONE);
        }

    	StringBuilder str = new StringBuilder();
    	switch(mManga.Status) {
    	case 0:
    		
    		statusLayout.setVisibility(View.GONE);
    		break;
    	case 1:
    		str.append(getString(R.string.manga_status_ongoing));
    		break;
    	case 2:
    		str.append(getString(R.string.manga_status_complete));
    		break;
    	case 3:
    		str.append(getString(R.string.manga_status_single));
    		break;
    	case 4:
    		str.append(getString(R.string.manga_status_licensed));
    		break;
    	case 5:
    		str.append(getString(R.string.manga_status_empty));
    		break;
    	}
    	
    	imageMangaLogo.setBackgroundColor( mManga.accentColor );
    	
    	statusText.setText(str.toString());
		countText.setText(""+mManga.Chapters.size());
		
    	genreText.setVisibility(genres.length()>0? View.VISIBLE : View.GONE);
    	matureLayout.setVisibility(mManga.Mature>0 ? View.VISIBLE : View.GONE);
	
		reopenLogo(imageFile);

		if(ApplicationEx.getCanDownload(mActivity) && !(mParser instanceof ContentBrowser))
			makeWikiUrl(mManga);
		
		
		if(StatListening.PrefAllowStatCount && !isAddProc) {
			statsLayout.setVisibility(View.VISIBLE);
			timers.updateFields(true);
		} else {
			statsLayout.setVisibility(View.GONE);
		}
    }
    

	void reopenLogo(String imageFile) {
		if (imageFile != null && imageFile.length() > 0) {

			factory.loadImageAsync(imageFile, null, new ImageDownloader.OnImageLoadedListener() {

				@Override
				public void imageLoaded(String imageUrl, String imageSaved, Bitmap imageBitmap) {
					Log.w(TAG, "set Bitmaps "+imageBitmap);
					imageMangaLogo.setImageBitmap(imageBitmap);
				}
			});
		}
	}
}
