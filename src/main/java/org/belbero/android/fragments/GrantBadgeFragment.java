/*
 * Shows one badge dialog at a time, either for an achievement or for a free title, text and image.
 * The static alreadyShowed flag gates the three showDialog overloads. showDialog sets it after
 * show(), onCreateView sets it again, and onDestroy clears it and then calls the dismiss listener.
 * The fields set by showDialog pass through the instance state bundle when the dialog is rebuilt.
 * When isGrantAchieve is true, onResume marks the achievement as shown and saves it.
 */
package org.belbero.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.achieves.BaseAchievement;
import org.belbero.android.helpers.StorageHelper;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;

public class GrantBadgeFragment extends DialogFragment {

	
	/**
	 * True only from the two achievement overloads, and in that case onResume dereferences
	 * achievement. The free-form overload sets it false.
	 */
	boolean isGrantAchieve;
	BaseAchievement achievement;
	String text;
	String title;
	/**
	 * Used only when greater than zero, and then it wins over imageUrl.
	 */
	int imageRes;
	String imageUrl;
	String userName;
	
	DialogInterface.OnDismissListener onDismissListener;
	ApplicationEx app;
	static final String TAG = "GrantBadgeFragment";

	

	View contentView;

	/**
	 * A dialog that the system rebuilds gets back what showDialog set, the listener aside, which
	 * cannot be kept; the achievement is found again by its id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			isGrantAchieve = savedInstanceState.getBoolean("isGrantAchieve");
			String id = savedInstanceState.getString("achievement");
			if (id != null)
				achievement = ((ApplicationEx) getActivity().getApplication()).achievementHelper.getAchievementById(id);
			text = savedInstanceState.getString("text");
			title = savedInstanceState.getString("title");
			imageRes = savedInstanceState.getInt("imageRes");
			imageUrl = savedInstanceState.getString("imageUrl");
			userName = savedInstanceState.getString("userName");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isGrantAchieve", isGrantAchieve);
		// Only the id goes into the bundle, because onCreate rebuilds the object through
		// achievementHelper.getAchievementById.
		outState.putString("achievement", achievement != null ? achievement.id : null);
		outState.putString("text", text);
		outState.putString("title", title);
		outState.putInt("imageRes", imageRes);
		outState.putString("imageUrl", imageUrl);
		outState.putString("userName", userName);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Set here as well as in showDialog, so a dialog the system rebuilt still blocks new
		// showDialog calls until onDestroy.
		alreadyShowed = true;
		app = (ApplicationEx)getActivity().getApplication();
        // Inflating through a themed wrapper applies BadgeDialogTheme to the badge layout without
        // changing the activity's theme.
        Context ctx = new ContextThemeWrapper(getActivity(), R.style.BadgeDialogTheme);
        LayoutInflater newInflater = inflater.cloneInContext(ctx);
        contentView = newInflater.inflate(R.layout.dialog_badge, null);
        initTile();
        
        Dialog d = getDialog();
        // userName doubles as the dialog title, and null falls back to the default
        // grant-achievement title.
        if (userName == null)
        	d.setTitle(R.string.title_grant_achieve);
        else
        	d.setTitle(userName);
        
        d.getWindow().setBackgroundDrawableResource(R.color.badge_background);
        
        
        return contentView;

	}

	void initTile()
	{
		// Reuses the achievements list tile holder, so the dialog tile is filled the same way as a
		// list row.
		final AchievesFragment.ViewHolder holder = new AchievesFragment.ViewHolder(contentView);
		
		if (achievement != null)
		{
			holder.setAchievement(achievement);
		}
		else
		{
			holder.title.setText(title);
			
			if (text != null)
				holder.summary.setText(text);
			
			// Picks the cover: with imageRes=0 and an imageUrl set, the image is loaded
			// asynchronously; with neither, the cover is left as the layout has it.
			if (imageRes > 0)
				holder.cover.setImageResource(imageRes);
			else
			if (imageUrl != null)
			{
				// The cache file name comes from the MD5 hex of the URL, so the same URL maps to
				// the same cached png. A null bitmap leaves the cover unchanged.
				BitmapHackFactory.loadBitmapAsync(imageUrl, StorageHelper.CacheDir+"badget-"+GlobalStringUtils.md5Hex(imageUrl)+".png", null, new ImageDownloader.OnImageLoadedListener() {
					
					@Override
					public void imageLoaded(String loadUri, String saveUri, Bitmap bitmap) {
						if (bitmap != null)
							holder.cover.setImageBitmap(bitmap);
					}
				});
			}
			
		}
	}
	
		
	@Override
	public void onResume() {
		super.onResume();

		// This runs on every resume, so the achievement is saved with showed=true each time the
		// dialog comes back to the front.
		if (isGrantAchieve)
		{
			achievement.showed = true;
			achievement.save();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static flag lets the next showDialog call through.
		alreadyShowed = false;

		if (onDismissListener != null)
			onDismissListener.onDismiss(getDialog());
	}
	
	/**
	 * Static, so it is shared by all instances: while one badge dialog exists in the process,
	 * every showDialog request is dropped.
	 */
	private static boolean alreadyShowed;
	
	/**
	 * Returns silently when a badge dialog is already up, and the listener is never called for a
	 * dropped request.
	 */
	public static void showDialog(FragmentActivity activityResult, BaseAchievement achievement, DialogInterface.OnDismissListener onDismissListener)
	{
		if (alreadyShowed)
			return;
		
		GrantBadgeFragment frag = new GrantBadgeFragment();
		frag.isGrantAchieve = true;
		frag.achievement = achievement;
		frag.onDismissListener = onDismissListener;
		frag.show(activityResult.getSupportFragmentManager(), TAG);
		alreadyShowed = true;
	}
	
	/**
	 * Same as the overload above, but developtTitle replaces the default dialog title.
	 */
	public static void showDialog(FragmentActivity activityResult, BaseAchievement achievement, String developtTitle, DialogInterface.OnDismissListener onDismissListener)
	{
		if (alreadyShowed)
			return;

		GrantBadgeFragment frag = new GrantBadgeFragment();
		frag.userName = developtTitle;
		frag.isGrantAchieve = true;
		frag.achievement = achievement;
		frag.onDismissListener = onDismissListener;

		frag.show(activityResult.getSupportFragmentManager(), TAG);
		alreadyShowed = true;
	}

	/**
	 * Free-form badge: achievement stays null and isGrantAchieve is false, so nothing is saved on
	 * resume. activity_name becomes the dialog title.
	 */
	public static void showDialog(FragmentActivity activityResult, String title, String text, String activity_name, String imgUrl, int imgRes, DialogInterface.OnDismissListener onDismissListener)
	{
		if (alreadyShowed)
			return;

		GrantBadgeFragment frag = new GrantBadgeFragment();
		frag.isGrantAchieve = false;
		frag.title = title;
		frag.text = text;
		frag.imageUrl = imgUrl;
		frag.imageRes = imgRes;
		frag.userName = activity_name;
		frag.achievement = null;
		frag.onDismissListener = onDismissListener;
		frag.show(activityResult.getSupportFragmentManager(), TAG);
		alreadyShowed = true;
	}

	
}
