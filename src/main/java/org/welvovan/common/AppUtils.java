/*
 * Static helpers shared by the app's Android screens: SDK and device checks, network status,
 * ready-made dialogs, Play Store links, URL encoding, size and time formatting, asset loading and
 * view bulk updates. Most methods need an Activity or Context from the caller. No instance state
 * exists; the only mutable static is the cached display density, which dpToPixels fills on first
 * use. Dialog helpers build and show the dialog right away and report results through the caller's
 * listeners. getStringFromAssets relies on GlobalFilesUtils.closeQuietly to release its reader.
 */
package org.welvovan.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.belbero.android.R;

public class AppUtils
{
	/**
	 * Null until dpToPixels first runs; after that the density of whichever Context came first is
	 * reused for every later call.
	 */
	static Float displayDensity;

	public static final long ONE_MEGABYTE = 1024 * 1024;
	/**
	 * Build.VERSION.SDK is a string, so it is parsed to an int once when the class loads.
	 */
	public static int VersionSDK = getVersionSDK();
	public static final boolean UpToHoneycomb = getVersionSDK() >= 11;

	/**
	 * Callback pair for text prompts: onSetText gets the entered text on Yes, onCancel runs on No.
	 */
	public static interface OnTextInputListener
	{
		void onSetText(String text);

		void onCancel();
	}

	public static interface OnCallback
	{
		void callback();
	};

	public static int getVersionSDK()
	{
		return Integer.parseInt(Build.VERSION.SDK);
	}

	public static boolean hasMultiTouch()
	{
		return getVersionSDK() >= 5;
	}

	public static void HideSoftKeyboard(Activity activity, View editText)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void BrowseUrl(Activity activity, String url)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(browserIntent);
	}

	/**
	 * Result codes of getConnectionStatus; CONNECTION_STAT_UNKN means the connectivity service was
	 * not available.
	 */
	public static final int CONNECTION_STAT_DISCONNECT = 1;
	public static final int CONNECTION_STAT_MOBILE = 2;
	public static final int CONNECTION_STAT_WIFI = 3;
	public static final int CONNECTION_STAT_UNKN = 0;
	public static final int CONNECTION_STAT_WARN = 4;

	/**
	 * Walks every network the system reports and returns on the first one that is connected or
	 * connecting. A mobile network counts only when it is not roaming or roaming is allowed; any
	 * other connected type is reported as CONNECTION_STAT_WIFI. If no network qualifies the result
	 * is CONNECTION_STAT_DISCONNECT.
	 */
	public static int getConnectionStatus(Context context, boolean allow_roaming)
	{
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null)
		{
			NetworkInfo[] netInfo = conMan.getAllNetworkInfo();
			for (NetworkInfo ni : netInfo)
			{
				int connectType = ni.getType();
				if (ni.isConnectedOrConnecting())
				{
					switch (connectType)
					{
						case ConnectivityManager.TYPE_MOBILE:
							{
								if (!ni.isRoaming() || allow_roaming)
									return CONNECTION_STAT_MOBILE;
								// roaming is not allowed: check the next network
								break;
							}
						// Every non-mobile type, not only Wi-Fi, lands here.
						default:
							{
								return CONNECTION_STAT_WIFI;
							}
					}
				}
			}
			return CONNECTION_STAT_DISCONNECT;
		}
		return CONNECTION_STAT_UNKN;
	}

	public static void ShowOkDialog(Activity activity, String msg)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
		alertbox.setMessage(msg);
		alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{

			}
		});
		alertbox.show();
	}

	/**
	 * Shorthand with no extra view and no No handler, so No just closes the dialog.
	 */
	public static void showYesNoDialog(Activity activity, String title, String msg,
			DialogInterface.OnClickListener onYes)
	{
		showYesNoDialog(activity, title, msg, null, onYes, null);
	}

	/**
	 * contentView may be null; when given it is placed below the message, which is how
	 * showSetPassword adds its field.
	 */
	public static void showYesNoDialog(Activity activity, String title, String msg, View contentView,
			DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
		alertbox
				.setTitle(title)
				.setMessage(msg)
				.setView(contentView)
				.setCancelable(true)
				.setPositiveButton(activity.getString(R.string.const_Yes), onYes)
				.setNegativeButton(activity.getString(R.string.const_No), onNo)
				.create()
				.show();
	}


	/**
	 * Shows a Yes/No dialog holding a masked text field. Yes hands the typed text to
	 * listener.onSetText, No calls listener.onCancel; a null listener makes both buttons just
	 * close the dialog.
	 */
	public static void showSetPassword(Activity activity, String title, String msg,
	                                           final OnTextInputListener listener)
	{
		final EditText editPass1 = new EditText(activity);
		editPass1.setHint(R.string.enter_password);
		editPass1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		showYesNoDialog(activity, title, msg, editPass1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (listener != null)
				{
					listener.onSetText(editPass1.getText().toString());
				}
			}
		}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (listener != null)
				{
					listener.onCancel();
				}
			}
		});
	}

	/**
	 * Returns "?" when the package lookup throws, so callers always get a string.
	 */
	public static String getVersionApp(Context mContext)
	{
		String sVersion = "?";
		try
		{
			sVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA).versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sVersion;
	}

	public static boolean isHoneycomb()
	{
		// Can use static final constants like HONEYCOMB, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isTablet(Context context)
	{
		// Masks out the screen size bits; large and xlarge layouts count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isHoneycombTablet(Context context)
	{
		return isHoneycomb() && isTablet(context);
	}


	public static final long SECOND_IN_MILLIS = 1000;
	public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
	public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
	public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
	public static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;

	public static String getTimeLengthToString(int time_in_sec, boolean short_, boolean zero)
	{
		// Zero gets its own marker: "0" when zero is requested, otherwise "-".
		if (time_in_sec == 0)
			return zero ? "0" : "-";

		int len_hour = (int) (time_in_sec / HOUR_IN_MILLIS);
		time_in_sec = (int) (time_in_sec - len_hour * HOUR_IN_MILLIS);

		int len_min = (int) (time_in_sec / MINUTE_IN_MILLIS);
		time_in_sec = (int) (time_in_sec - len_min * MINUTE_IN_MILLIS);

		int len_sec = (int) (time_in_sec / SECOND_IN_MILLIS);

		return len_hour > 0 ?
				(short_ ? String.format("%d:%02dh", len_hour, len_min) : String.format("%d:%02d:%02d", len_hour,
						len_min,
						len_sec))
				:
				len_min > 0 ? String.format("%d:%02d", len_min, len_sec) : String.format("%ds", len_sec);
	}

	/**
	 * Megabytes with two decimals, e.g. 1572864 bytes gives "1.50 Mb"; the decimal mark follows
	 * the default locale.
	 */
	public static String getSizeString(long size)
	{
		return String.format("%.2f Mb", (float) size / (float) ONE_MEGABYTE);
	}

	/**
	 * Tries the market: scheme first; if starting that Intent throws, for example with no store
	 * app installed, it falls back to the web page.
	 */
	public static void openAppInGooglePlay(Activity activity, String appPack)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id=" + appPack)));
		}
		catch (Exception e)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPack)));
		}
	}

	public static void searchInGooglePlay(Activity activity, String q)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://search?q=" + encodeUrl(q))));
		}
		catch (Exception e)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("http://play.google.com/store/apps/search?q=" + encodeUrl(q))));
		}
	}

	/**
	 * UTF-8 form encoding, e.g. "a b&c" becomes "a+b%26c". Returns an empty string only if UTF-8
	 * is reported unsupported.
	 */
	public static String encodeUrl(String s)
	{
		try
		{
			return URLEncoder.encode(s, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	public static String decodeUrl(String s)
	{
		try
		{
			return URLDecoder.decode(s, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * A null Editable yields an empty string, so callers need no null check.
	 */
	public static String getEditText(Editable ed)
	{
		return ed != null ? ed.toString() : "";
	}

	public static String getEditText(EditText ed)
	{
		return getEditText(ed.getText());
	}

	/**
	 * Reads an asset line by line and adds "\n" after each line, so any line ending becomes "\n"
	 * and the text always ends with one. Returns null when opening or reading fails.
	 */
	@SuppressWarnings("all")
	public static StringBuilder getStringFromAssets(Context context, String fn)
	{
		StringBuilder contents = null;
		AssetManager assetManager = context.getAssets();
		BufferedReader reader = null;
		try
		{
			InputStream is = assetManager.open(fn);
			contents = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(is));
			for (String line = null; (line = reader.readLine()) != null; )
				contents.append(line).append("\n");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			contents = null;
		}
		finally
		{
			GlobalFilesUtils.closeQuietly(reader);
		}
		return contents;
	}

	/**
	 * Despite its name, uri is a package name; a NameNotFoundException means not installed.
	 */
	public static boolean appInstalledOrNot(Context context, String uri)
	{
		PackageManager pm = context.getPackageManager();
		boolean app_installed;
		try
		{
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Spinner variant of the overload below.
	 */
	public static ProgressDialog progressDialog(final Activity context, final String msg, final DialogInterface.OnDismissListener listener)
	{
		return progressDialog(context, ProgressDialog.STYLE_SPINNER, msg, listener);
	}

	/**
	 * @param style one of the ProgressDialog STYLE_* constants
	 */
	public static ProgressDialog progressDialog(final Activity context, final int style, final String msg, final DialogInterface.OnDismissListener listener)
	{
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setProgressStyle(style);

		// The dialog cannot be cancelled by the back key, so the caller must dismiss the returned
		// dialog.
		progress.setCancelable(false);
		progress.setMessage(msg);
		progress.setOnDismissListener(listener);
		// Sends a cancel to the same listener as a dismiss, so the caller handles both ends in one
		// place.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				listener.onDismiss(dialog);
			}
		});
		progress.show();
		return progress;
	}

	/**
	 * Rounds to the nearest pixel: with density 1.5, 3 dp gives 3*1.5+0.5 = 5.0, so 5 pixels.
	 */
	public static int dpToPixels(Context context, int dp)
	{
		if (displayDensity == null)
		{
			displayDensity = context.getResources().getDisplayMetrics().density;
		}
		return (int) (dp * displayDensity + 0.5f);
	}

	/**
	 * Applies one enabled state to every view passed.
	 */
	public static void setEnableds(boolean value, View... views)
	{
		for (View view : views)
		{
			view.setEnabled(value);
		}
	}

	public static void setVisibility(int visibility, View... views)
	{
		for (View view : views)
		{
			view.setVisibility(visibility);
		}
	}
}
