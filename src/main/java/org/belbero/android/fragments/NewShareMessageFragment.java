/*
 * Shows a dialog for writing a message to share, with an optional attachment of three kinds: a
 * gallery image that is cropped first, a manga picked from the library, or an image link typed
 * into the text. Each kind sets its own field, and refreshAttachStatus shows the attach icon while
 * any of them is set. A gallery pick comes back as request 1, which starts the crop, and only the
 * crop's result sets the picture. Share sends the text, the picture, the first image link in the
 * text and the manga to app.socialSync, then closes the dialog when that work reports a result.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.util.regex.Pattern;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.InnLink;
import org.belbero.android.items.MangaItem;
import org.welvovan.common.GlobalStringUtils;

public class NewShareMessageFragment extends AnimDialogFragment implements View.OnClickListener {

	private static final String TAG = "NewShareMessage";

	static final int ACTION_REQUEST_GALLERY = 1;

	/**
	 * Lets the anonymous share callback reach this fragment without a qualified this.
	 */
	NewShareMessageFragment dialog = this;
	FragmentActivity activity;
	ApplicationEx app;


	Pattern imagePattern = Pattern.compile("^http(|s):\\/\\/[\\w\\-.]*\\/.*(\\.jpg|\\.jpeg|\\.png)$");

	private View attachIcon;
	/**
	 * Set only from the typed text and used only for the attach icon; the share step scans the
	 * message again for its own link.
	 */
	String externalPicUri;
	MangaItem attachedManga;
	Uri attachPicUri;
	private EditText editField;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		activity = getActivity();
		app = (ApplicationEx)activity.getApplication();

		getDialog().setTitle(R.string.new_message);

		View contentView = inflater.inflate(R.layout.new_share, null);

		editField = (EditText)contentView.findViewById(R.id.message);
		attachIcon = contentView.findViewById(R.id.attach_icon);

		contentView.findViewById(R.id.share_button).setOnClickListener(this);
		contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		contentView.findViewById(R.id.attach_button).setOnClickListener(this);

		editField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String newExternalPicUri = null;
				// The text is split on runs of whitespace, and the first word that matches the
				// image pattern wins, so later links are ignored.
				String[] words = editable.toString().split("[\\s\\n]+");
				for(String word : words){
					if(NewShareMessageFragment.this.imagePattern.matcher(word).matches()) {
						newExternalPicUri = InnLink.getLinkToImage(word);
						break;
					}
				}
				boolean needRefresh = NewShareMessageFragment.this.externalPicUri != newExternalPicUri;
				NewShareMessageFragment.this.externalPicUri = newExternalPicUri;
				if(needRefresh)
					refreshAttachStatus();
			}
		});

		// Hides the icon at start, as no attachment field is set yet.
		refreshAttachStatus();

		return contentView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked gallery image is not attached directly but cropped first. The crop always
		// writes to the same cache file, so each completed crop replaces the previous attachment.
		if(requestCode == ACTION_REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
			Uri inUri = data.getData();
			Uri outUri = Uri.fromFile(new File(StorageHelper.CacheDir + "share.jpg"));

			// The cropped image is square and at most 600x600 pixels. Crop's own start has no form for
			// a support fragment, so the fragment starts it and gets the result.
			startActivityForResult(new Intent(activity, CropImageActivity.class).setData(inUri).putExtra(MediaStore.EXTRA_OUTPUT, outUri)
					.putExtra("aspect_x", 1).putExtra("aspect_y", 1).putExtra("max_x", 600).putExtra("max_y", 600), Crop.REQUEST_CROP);
		} else {
			// The crop wrote to the same cache file that the gallery branch named, so the picture
			// URI is rebuilt from that path rather than read from the result intent.
			if(requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
				attachPicUri = Uri.fromFile(new File(StorageHelper.CacheDir + "share.jpg"));
				refreshAttachStatus();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.share_button: {
				String message = editField.getText().toString();
				// An empty message blocks sharing even when an attachment is set.
				if(GlobalStringUtils.isEmpty(message)) {
					Toast.makeText(getActivity().getApplicationContext(), "Please fill message field!", Toast.LENGTH_SHORT).show();
					break;
				}

				String innLink = null;
				// Repeats the text watcher's scan, so the sent link always matches the text as it
				// is at tap time.
				for (String word : message.split("[\\s\\n]+")) {
					if (imagePattern.matcher(word).matches()) {
						innLink = InnLink.getLinkToImage(word);
						break;
					}
				}

				AsyncHelper.OnWorkResult onWorkResult = new AsyncHelper.OnWorkResult() {
					@Override
					public void onResult(Object data) {
						// The result can arrive after the user has closed the dialog, so dismiss
						// is called only while it is still showing.
						if (dialog.isVisible())
							dialog.dismiss();
					}
				};

				app.socialSync.asyncShareImage(attachPicUri, innLink, message, true, attachedManga, null, onWorkResult);
				break;
			}
			case R.id.attach_button:
				attachChoiser();
				break;
			case R.id.btn_cancel:
				dismiss();
				break;
		}
	}
	void refreshAttachStatus() {
		// The icon stays visible while any one of the three attachment kinds is present.
		attachIcon.setVisibility(attachedManga != null || attachPicUri != null || externalPicUri != null ? View.VISIBLE : View.GONE);
	}

	void attachChoiser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Attach");

		builder.setItems(new CharSequence[]{"Image", "Manga from library"},
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 ("Image") opens a gallery chooser and item 1 opens the library
						// manga picker; other values do nothing.
						switch (which) {
							case 0: {
								Intent intent = new Intent();
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								Intent intent1 = Intent.createChooser(intent, "Choose a Picture");
								// Started from the fragment, so the result comes back to this
								// fragment's onActivityResult as ACTION_REQUEST_GALLERY.
								startActivityForResult(intent1, ACTION_REQUEST_GALLERY);

								break;
							}
							case 1: {
								MangaChoicerDialog.showDialog(activity, new MangaChoicerDialog.OnMangaDialogListener() {
									@Override
									public void onCancel() {

									}

									@Override
									public void onSelect(MangaItem item) {
										// Replaces any earlier manga but leaves a cropped picture
										// in place, so both can be sent together.
										attachedManga = item;
										refreshAttachStatus();
									}
								});
								break;
							}
							default:
								break;
						}
					}
				});
		builder.show();
	}


	/**
	 * Each call creates a new fragment and shows it under the TAG name.
	 */
	public static void showDialog(FragmentActivity activity) {
		NewShareMessageFragment newFragment = new NewShareMessageFragment();
		newFragment.show(activity.getSupportFragmentManager(), TAG);
	}
}
