/*
 * Stand-in for yuku.iconcontextmenu.IconContextMenu (yuku's IconContextMenu), written from this
 * project's calls. The menu is inflated from a menu resource; show() lists its visible items,
 * icon and title, in a dialog, and the chosen one goes to the listener with the info set last.
 */
package yuku.iconcontextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class IconContextMenu {

	public interface IconContextItemSelectedListener {
		void onIconContextItemSelected(MenuItem item, Object info);
	}

	private final Activity mActivity;
	private final MenuBuilder mMenu;
	private IconContextItemSelectedListener mListener;
	private Object mInfo;

	public IconContextMenu(Activity activity, int menuId) {
		mActivity = activity;
		mMenu = new MenuBuilder(activity);
		new SupportMenuInflater(activity).inflate(menuId, mMenu);
	}

	public Menu getMenu() {
		return mMenu;
	}

	public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
		mListener = listener;
	}

	public void setInfo(Object info) {
		mInfo = info;
	}

	public Object getInfo() {
		return mInfo;
	}

	public void show() {
		final ArrayList<MenuItemImpl> items = new ArrayList<MenuItemImpl>(mMenu.getVisibleItems());
		final int padding = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
		ArrayAdapter<MenuItemImpl> adapter = new ArrayAdapter<MenuItemImpl>(mActivity, android.R.layout.select_dialog_item, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIcon(), null, null, null);
				view.setCompoundDrawablePadding(padding);
				return view;
			}
		};
		new AlertDialog.Builder(mActivity).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onIconContextItemSelected(items.get(which), mInfo);
			}
		}).show();
	}
}
