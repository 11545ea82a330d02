/*
 * Builds Android ACTION_SEND intents for email and for sharing text or images, plus a crop
 * request. Every method except GetIntentForEmail starts its intent from the given Activity, and
 * the share methods wrap it in a system chooser with the given title.
 */
package org.welvovan.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class ShareUtils {
	private static final String TAG = "ShareUtils";

	/**
	 * Returns the intent without starting it; EXTRA_EMAIL takes the recipients as a String array.
	 */
	public static Intent GetIntentForEmail(String[] address, String subject, String text) {
		Intent email_intent = new Intent(android.content.Intent.ACTION_SEND);
		email_intent.setType("text/plain");
		email_intent.putExtra(android.content.Intent.EXTRA_EMAIL, address);
		email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		email_intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		return email_intent;
	}

	/**
	 * The tag is prepended to the text with one space, so a null tag appears as "null".
	 */
	public static void ShareMessage(Activity activity, String chooseTitle, String title, String text, String tag) {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		i.putExtra(android.content.Intent.EXTRA_TEXT, tag + " " + text);
		activity.startActivity(Intent.createChooser(i, chooseTitle));
	}

	/**
	 * A path starting with "/" is wrapped as a file URI; anything else is parsed as a URI string.
	 */
	public static void shareMessageAndImage(Activity sender, String chooser_title, String text, String image_path, String tag) {
		Uri image_uri;
		if (image_path.startsWith("/")) {
			File fileImage = new File(image_path);
			image_uri = Uri.fromFile(fileImage);
		} else {
			image_uri = Uri.parse(image_path);
		}
		shareMessageAndImage(sender, chooser_title, text, image_uri, tag);
	}

	public static void shareMessageAndImage(Activity activity, String chooserTitle, String message, Uri imageUri, String tag) {
		final Intent i = new Intent(android.content.Intent.ACTION_SEND);
		// Without an image the intent falls back to plain text, keeping the tagged message.
		if (imageUri != null) {
			i.setType("image/*");
			i.putExtra(Intent.EXTRA_STREAM, imageUri);
		} else {
			i.setType("text/plain");
		}
		i.putExtra(android.content.Intent.EXTRA_TEXT, tag + " " + message);
		activity.startActivity(Intent.createChooser(i, chooserTitle));
	}

	public static void ShareThisScreen(Activity activity, String fnameImage, String chooserTitle, String titleSubject, String textInfo) {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, titleSubject);
		// The name is parsed as a URI as-is, unlike shareMessageAndImage, so a bare path yields a
		// URI with no scheme.
		i.putExtra(Intent.EXTRA_STREAM, Uri.parse(fnameImage));
		i.putExtra(android.content.Intent.EXTRA_TEXT, textInfo);
		i.setType("image/jpeg");
		activity.startActivity(Intent.createChooser(i, chooserTitle));
	}

	/**
	 * Run the 'Crop' intent
	 */
	public static void cropImageIntent(Activity activity, Uri inImg, Uri outImg) {

		// Starting an action no installed activity handles throws ActivityNotFoundException.
		final Intent intent = new Intent("com.android.camera.action.CROP");
		// the source image rectangle:
		intent.setDataAndType(inImg, "image/*");
		intent.putExtra("crop", "true");
		// Requests a 400 by 400 pixel result.
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);

		// URI = needed if return data = false
		intent.putExtra("return-data", false);
		// With return-data false, the cropped image is expected at outImg rather than in returned
		// data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outImg);
		activity.startActivity(intent);
	}
}
