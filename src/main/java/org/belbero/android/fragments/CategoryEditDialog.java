/*
 * Lets the user manage manga categories in a dialog that works one of two ways, depending on how
 * it is opened. Opened through showEditMangasCategories with a list of mangas, it loads their
 * category links into localLinks and shows a checkbox per category. Checkbox changes edit those
 * links in memory, and they are written and synced only when Done is pressed. Opened through
 * showEditCategories, it works on a copy of the global category list, where rows can be dragged to
 * reorder, added, renamed or deleted, or one can be marked default after switching the radio to
 * set-default mode. CategoriesAdapter draws each row according to mMangaEditMode and mEditMode,
 * and onCreateView wires its click and check listeners.
 */
package org.belbero.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.ArrayList;
import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.helpers.ThemeHelper;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.view.listviewdragginganimation.DynamicListView;
import org.welvovan.common.view.listviewdragginganimation.StableArrayAdapter;

public class CategoryEditDialog extends AnimDialogFragment {

	/**
	 * Row modes read by getView: LIST shows the drag grabber and the edit/delete buttons,
	 * SET_DEFAULT shows a default checkbox, and NONE is used in manga mode, where only the link
	 * checkbox shows.
	 */
	private static final int EDIT_MODE_LIST = 1;
	private static final int EDIT_MODE_NONE = 0;
	private static final int EDIT_MODE_SET_DEFAULT = 2;

	private FragmentActivity mActivity;
	private ApplicationEx mApp;
	private ArrayList<CategoryItem> categoryItems;
	private CategoriesAdapter adapter;
	/**
	 * Starts in list mode; onCreateView forces NONE when mangas were supplied, and the two radio
	 * buttons switch between LIST and SET_DEFAULT.
	 */
	private int mEditMode = EDIT_MODE_LIST;
	/**
	 * Set only by showEditMangasCategories before the dialog is shown; a non-null value turns on
	 * manga mode.
	 */
	private ArrayList<MangaItem> mangas;
	private boolean mMangaEditMode = false;

	/**
	 * Working copy of the category links of every selected manga. A link whose id is
	 * Long.MAX_VALUE has not been stored yet, and the removal of a stored link is kept as its
	 * removed flag so Done can write it.
	 */
	ArrayList<LinkCategory> localLinks = new ArrayList<LinkCategory>();

	/**
	 * The three listener fields are assigned by onCreateView after construction, and getView
	 * attaches them only to newly inflated rows, so they must be set before the list first lays
	 * out its rows.
	 */
	public class CategoriesAdapter extends StableArrayAdapter<CategoryItem> {

		private List<CategoryItem> mObjects;
		private LayoutInflater mInflater;
		public View.OnClickListener onDeleteClickListener;
		public View.OnClickListener onEditClickListener;
		/**
		 * True while getView sets checkbox state, so onCheckCategoryListener ignores those changes
		 * made by code instead of treating them as user clicks.
		 */
		public boolean selfCheckChange = false;
		public CompoundButton.OnCheckedChangeListener onCheckCategoryListener;

		public CategoriesAdapter(Context context, List<CategoryItem> objects) {
			super(context, 0, objects);
			mObjects = objects;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			CategoryItem catItem = mObjects.get(position);

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.categories_dialog_row, null);
				assert convertView != null;
				holder = new ViewHolder(convertView);

				// In manga mode a fresh row starts unchecked; the binding below then sets its real
				// state.
				if (mangas != null && mangas.size() > 0) {
					holder.check.setChecked(false);
				}

				holder.check.setOnCheckedChangeListener(onCheckCategoryListener);
				holder.buttonDelete.setOnClickListener(onDeleteClickListener);
				holder.buttonEdit.setOnClickListener(onEditClickListener);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Every control carries the current item as its tag because the shared listeners
			// receive only the view and recover the category from it; recycled rows are retagged
			// here.
			holder.buttonDelete.setTag(catItem);
			holder.buttonEdit.setTag(catItem);
			holder.check.setTag(catItem);
			holder.text.setTag(catItem);
			selfCheckChange = true;

			try {
				if (mMangaEditMode) {
					// The category with id 0 can't be linked, so its checkbox is hidden, and
					// INVISIBLE keeps its space in the row.
					if (catItem.id == 0) {
						holder.check.setVisibility(View.INVISIBLE);
					} else {
						holder.check.setVisibility(View.VISIBLE);
						// The state comes from localLinks for all selected mangas; see
						// isLinkedMangaWithCategory.
						holder.check.setChecked(isLinkedMangaWithCategory(mangas.get(0), catItem));
					}
					holder.imageGrabber.setVisibility(View.GONE);
				} else if (mEditMode == EDIT_MODE_SET_DEFAULT) {
					holder.check.setVisibility(View.VISIBLE);
					holder.check.setChecked(catItem.isDefault);
					holder.imageGrabber.setVisibility(View.GONE);
				} else {
					holder.check.setVisibility(View.GONE);
					holder.imageGrabber.setVisibility(View.VISIBLE);
				}
			} finally {
				// Reset in finally so a failed bind can't leave later user clicks ignored.
				selfCheckChange = false;
			}

			// In list mode the id 0 category shows no grabber and no edit/delete buttons; the
			// DynamicListView reorder callback also refuses position 0.
			if (mEditMode == EDIT_MODE_LIST) {
				if (catItem.id == 0) {
					holder.imageGrabber.setVisibility(View.INVISIBLE);
					holder.buttons.setVisibility(View.GONE);
				} else {
					holder.imageGrabber.setVisibility(View.VISIBLE);
					holder.buttons.setVisibility(View.VISIBLE);
				}
			} else {
				holder.buttons.setVisibility(View.GONE);
			}
			holder.text.setText(catItem.Title);

			return convertView;
		}

		class ViewHolder {
			public ImageButton buttonDelete;
			public ImageButton buttonEdit;
			public TextView text;
			public CheckBox check;
			public ImageView imageGrabber;
			public ViewGroup buttons;

			public ViewHolder(View convertView) {
				buttonDelete = (ImageButton) convertView.findViewById(R.id.cat_item_delete);
				buttonEdit = (ImageButton) convertView.findViewById(R.id.cat_item_edit);
				text = (TextView) convertView.findViewById(R.id.cat_item_text);
				check = (CheckBox) convertView.findViewById(R.id.cat_item_check);
				imageGrabber = (ImageView) convertView.findViewById(R.id.cat_image_grabber);
				buttons = (ViewGroup) convertView.findViewById(R.id.cat_item_layout);
			}
		}
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public CategoryEditDialog() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, R.style.DialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflaterParent, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater inflater = ThemeHelper.setThemeDialog(this, inflaterParent);
		Dialog dlg = getDialog();
		dlg.setTitle(R.string.category_edit_title);

		View content = inflater.inflate(R.layout.categories_dialog, null);
		assert content != null;

		mActivity = getActivity();
		mApp = (ApplicationEx) mActivity.getApplication();

		// Manga mode depends only on whether mangas was set, and each manga's links are appended
		// to the one shared localLinks list.
		mMangaEditMode = mangas != null;

		if (mMangaEditMode) {
			for (MangaItem manga : mangas) {
				LinkCategory.loadItemsFromDb(mApp, localLinks, manga.id);
			}
			mEditMode = EDIT_MODE_NONE;
		}

		View list = content.findViewById(R.id.cat_dialog_list);
		ImageButton add = (ImageButton) content.findViewById(R.id.cat_dialog_add);
		ViewGroup radioGroup = (ViewGroup) content.findViewById(R.id.group_edit);
		RadioButton editRadio = (RadioButton) content.findViewById(R.id.radio_edit);
		RadioButton setDefaultRadio = (RadioButton) content.findViewById(R.id.radio_edit_set_default);
		Button done = (Button) content.findViewById(R.id.cat_dialog_done);

		// The adapter gets its own copy of the global list, so drags and deletions must update
		// both lists (see onDropListener, exchangeItems and the delete listener).
		categoryItems = new ArrayList<CategoryItem>();
		categoryItems.addAll(mApp.globalData.categories);

		adapter = new CategoriesAdapter(mActivity, categoryItems);

		// The layout may provide either list widget, and each reports reordering its own way:
		// TouchListView through one drop callback, DynamicListView through reorder swaps plus a
		// drop.
		if (list instanceof TouchListView) {
			TouchListView touchListView = (TouchListView) list;
			touchListView.setDropListener(onDropListener);
			touchListView.setAdapter(adapter);
		} else if (list instanceof DynamicListView) {
			DynamicListView dynamicListView = (DynamicListView) list;
			dynamicListView.setAdapter(adapter);
			dynamicListView.setGrabberId(R.id.cat_image_grabber);
			dynamicListView.setOnReorderListener(new DynamicListView.OnReorderListener() {

				@Override
				public void hideRow(int itemPos) {
				}

				@Override
				public void drop(int fromPos, int toPos) {
					// Applies the move to the global categories and saves their new order.
					exchangeItems(fromPos, toPos);
				}

				@Override
				public boolean reorder(int fromPos, int toPos) {
					// Swaps two rows of the local list, refusing a no-op move or any move that
					// touches position 0, and returns whether anything changed.
					boolean hasChanges = false;
					if (fromPos != toPos && fromPos != 0 && toPos != 0) {
						CategoryItem itemFrom = categoryItems.get(fromPos);
						categoryItems.set(fromPos, categoryItems.get(toPos));
						categoryItems.set(toPos, itemFrom);
						hasChanges = true;
					}
					return hasChanges;
				}
			});
		}

		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding reuses editCategory with a new item, which joins the lists only if the
				// user confirms a valid name.
				editCategory(new CategoryItem("category"));
			}
		});

		editRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both radios derive the mode from their own state, so whichever fires last during
				// a switch leaves the same mode.
				mEditMode = isChecked ? EDIT_MODE_LIST : EDIT_MODE_SET_DEFAULT;
				adapter.notifyDataSetChanged();
			}
		});

		setDefaultRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEditMode = isChecked ? EDIT_MODE_SET_DEFAULT : EDIT_MODE_LIST;
				adapter.notifyDataSetChanged();
			}
		});

		done.setOnClickListener(onDoneClickListener);

		adapter.onCheckCategoryListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Skips changes that getView makes while binding.
				if (!adapter.selfCheckChange) {
					CategoryItem item = (CategoryItem) buttonView.getTag();

					if (mMangaEditMode) {
						// Each checkbox change applies to every selected manga, and each manga is
						// written at once, while the link changes stay in localLinks until Done.
						for (MangaItem manga : mangas) {
							linkMangaWithCategory(manga, item, isChecked);
							manga.setTitle(manga.Title);
							mApp.DBAdapter.insertManga(manga);
						}
					} else {
						// Default mode keeps a single default: all defaults are cleared and the
						// clicked category takes the new state. Unchecking it hands the default to
						// the first category, e.g. with [General, A, B] and A default, unchecking
						// A makes General the default.
						for (CategoryItem catItem : mApp.globalData.categories) {
							catItem.setIsDefault(false);
						}

						item.setIsDefault(isChecked);

						if (!item.isDefault && mApp.globalData.categories.size() > 0) {
							mApp.globalData.categories.get(0).setIsDefault(true);

						}

						// Writes back every category except the one at index 0, then redraws so
						// the other boxes show their cleared state.
						int i = 0;
						for (final CategoryItem catItem : mApp.globalData.categories) {
							if (i > 0) {
								mApp.DBAdapter.insertCategory(catItem);
							}
							i++;
						}

						adapter.notifyDataSetChanged();
					}
				}
			}
		};

		adapter.onDeleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is flagged removed, then taken out of the database, the global list and
				// the local list before it is handed to sync and the rows are redrawn.
				CategoryItem item = (CategoryItem) v.getTag();
				item.removed = true;
				mApp.DBAdapter.removeCategory(item.id);
				mApp.globalData.categories.removeCategory(item);
				categoryItems.remove(item);
				mApp.mw7sync.asyncMakeCategory(item);
				adapter.notifyDataSetChanged();
			}
		};

		adapter.onEditClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CategoryItem item = (CategoryItem) v.getTag();
				editCategory(item);
			}
		};

		if (mMangaEditMode) {
			add.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
		}
		return content;
	}

	/**
	 * Moves a category in the global list and renumbers every category's order from 0 in list
	 * order. All categories are then saved on a background task, so the UI thread does not wait on
	 * the database writes.
	 */
	private void exchangeItems(int fromPos, int toPos) {
		mApp.globalData.categories.reorderCategory(fromPos, toPos);
		int i = 0;
		for (final CategoryItem catItem : mApp.globalData.categories) {
			catItem.setOrder(i);
			i++;
		}

		(new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for (final CategoryItem catItem : mApp.globalData.categories) {
					mApp.DBAdapter.insertCategory(catItem);
				}
				return null;
			}
		}).execute();

	}

	private TouchListView.DropListener onDropListener = new TouchListView.DropListener() {
		public void drop(int from, int to) {
			// Moves the row in the local list by remove-then-insert, e.g. from 1 to 3 in [A,B,C,D]
			// gives [A,C,D,B], then applies the same move to the global list.
			categoryItems.add(to, categoryItems.remove(from));
			exchangeItems(from, to);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Commits localLinks. A stored link is written only when its removed flag differs from its
	 * global copy, and that copy is then updated to match. A link with id Long.MAX_VALUE is added
	 * to the global list and stored unless it is removed. Only the changed links are passed to
	 * sync, then listeners are notified and the dialog closes.
	 */
	private View.OnClickListener onDoneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ArrayList<LinkCategory> syncLinks = new ArrayList<>();
			for (LinkCategory link : localLinks) {
				if (link.id != Long.MAX_VALUE) {
					LinkCategory existLink = LinkCategory.getByLocalId(link.id, mApp.globalData.linksToCategories);
					if (existLink != null && link.removed != existLink.removed) {
						existLink.removed = link.removed;
						mApp.DBAdapter.insertLinkToCategories(link);
						syncLinks.add(link);
					}
				} else {
					if (!link.removed) {
						mApp.globalData.linksToCategories.add(link);
						mApp.DBAdapter.insertLinkToCategories(link);
						syncLinks.add(link);
					}
				}
			}

			mApp.mw7sync.asyncMakeLinkMangaWithCategory(null, syncLinks);

			if (mApp.globalData.categories.onCategoryChange != null) {
				mApp.globalData.categories.onCategoryChange.notifyChange();
			}

			finish();

		}
	};

	void finish() {
		dismiss();
	}

	/**
	 * Shared by add and edit: shows the title in an EditText, and on confirm accepts the text only
	 * if it is non-empty after trimming and passes GlobalFilesUtils.isValidName. Otherwise it
	 * shows an error and changes nothing.
	 */
	private void editCategory(final CategoryItem value) {
		final EditText ed = new EditText(mActivity);

		ed.setText(value.Title);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.menu_backup_archive);
		builder.setView(ed);
		builder.setPositiveButton(R.string.const_Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String s = org.welvovan.common.AppUtils.getEditText(ed).trim();
				if (s.length() != 0 && GlobalFilesUtils.isValidName(s)) {
					// Sets removed to false and Modify to true before storing and syncing; the
					// contains checks mean only a new item gets added to either list.
					value.removed = false;
					value.setTitle(s);
					value.Modify = true;
					if (!categoryItems.contains(value)) {
						categoryItems.add(value);
					}
					mApp.DBAdapter.insertCategory(value);
					mApp.mw7sync.asyncMakeCategory(value);

					if (!mApp.globalData.categories.contains(value)) {
						mApp.globalData.categories.addCategory(value);
					}

					if (mApp.globalData.categories.onCategoryChange != null) {
						mApp.globalData.categories.onCategoryChange.notifyChange();
					}

					adapter.makeIds();
					adapter.notifyDataSetChanged();

				} else {
					org.welvovan.common.AppUtils.ShowOkDialog(mActivity, getString(R.string.category_invalid_name));
				}
			}
		});
		builder.setNegativeButton(R.string.const_No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * True when any non-removed link in localLinks points at the category. Because localLinks
	 * holds the links of every selected manga, one linked manga is enough to check the box.
	 */
	public boolean isLinkedMangaWithCategory(MangaItem manga, CategoryItem category) {

		boolean linked = false;

		for (LinkCategory l : localLinks) {
			if (l.categoryId == category.id && !l.removed) {
				linked = true;
				break;
			}
		}
		return linked;
	}

	/**
	 * Changes only localLinks. Linking revives an existing link or adds a new unsaved one.
	 * Unlinking flags a stored link removed so Done can write the removal, but drops an unsaved
	 * one (id Long.MAX_VALUE), which Done would otherwise have stored.
	 */
	void linkMangaWithCategory(MangaItem manga, CategoryItem category, boolean link) {
		LinkCategory l = LinkCategory.getBy(manga.id, category.id, localLinks);

		if (link) {
			if (l != null) {
				l.removed = false;
			} else {
				localLinks.add(new LinkCategory(manga, category));
			}
		} else {
			if (l != null) {
				if (l.id != Long.MAX_VALUE) {
					l.removed = true;
				} else {
					localLinks.remove(l);
				}
			}
		}

	}

	/**
	 * A non-null list, even an empty one, selects manga mode in onCreateView.
	 */
	public static void showEditMangasCategories(FragmentActivity activity, ArrayList<MangaItem> mangas) {
		CategoryEditDialog dialog = new CategoryEditDialog();
		dialog.mangas = mangas;

		dialog.show(activity.getSupportFragmentManager(), "EditMangasCategories");
	}

	/**
	 * Leaves mangas null, so the dialog opens in category-list mode.
	 */
	public static void showEditCategories(FragmentActivity activity) {
		CategoryEditDialog dialog = new CategoryEditDialog();

		dialog.show(activity.getSupportFragmentManager(), "EditCategories");
	}
}
