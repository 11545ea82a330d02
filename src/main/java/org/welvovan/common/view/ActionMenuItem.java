/*
 * Wraps the whole MenuItem interface around one integer, so any code that takes a MenuItem can be
 * handed a bare id. Each getter answers with a fixed value: null for titles, icons, intents,
 * menus, views and providers; 0 for group, order and shortcuts; false for checkable, checked,
 * submenu and action-view state; and true for visible and enabled.
 */
package org.welvovan.common.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A menu item that is only an id, for passing a click from another control to
 * onOptionsItemSelected. Setters change nothing.
 */
public class ActionMenuItem implements MenuItem {
	/**
	 * Set once in the constructor and the only state the item holds, so equal ids make items that
	 * behave identically.
	 */
	private final int itemId;

	public ActionMenuItem(int itemId) {
		this.itemId = itemId;
	}

	/**
	 * The one getter whose answer depends on the constructor argument, so a handler that switches
	 * on the item id sees exactly the id that was passed in.
	 */
	public int getItemId() { return itemId; }
	public int getGroupId() { return 0; }
	public int getOrder() { return 0; }
	public MenuItem setTitle(CharSequence title) { return this; }
	public MenuItem setTitle(int title) { return this; }
	public CharSequence getTitle() { return null; }
	public MenuItem setTitleCondensed(CharSequence title) { return this; }
	public CharSequence getTitleCondensed() { return null; }
	public MenuItem setIcon(Drawable icon) { return this; }
	public MenuItem setIcon(int iconRes) { return this; }
	public Drawable getIcon() { return null; }
	public MenuItem setIntent(Intent intent) { return this; }
	public Intent getIntent() { return null; }
	public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
	public MenuItem setNumericShortcut(char numericChar) { return this; }
	public char getNumericShortcut() { return 0; }
	public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
	public char getAlphabeticShortcut() { return 0; }
	public MenuItem setCheckable(boolean checkable) { return this; }
	public boolean isCheckable() { return false; }
	public MenuItem setChecked(boolean checked) { return this; }
	public boolean isChecked() { return false; }
	public MenuItem setVisible(boolean visible) { return this; }
	/**
	 * Visible and enabled both report true, so a handler that checks either before acting still
	 * goes ahead.
	 */
	public boolean isVisible() { return true; }
	public MenuItem setEnabled(boolean enabled) { return this; }
	public boolean isEnabled() { return true; }
	public boolean hasSubMenu() { return false; }
	public SubMenu getSubMenu() { return null; }
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { return this; }
	public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
	/**
	 * The interface declares this setter void, unlike the others, and it ignores its flags in the
	 * same way.
	 */
	public void setShowAsAction(int actionEnum) { }
	public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
	public MenuItem setActionView(View view) { return this; }
	public MenuItem setActionView(int resId) { return this; }
	public View getActionView() { return null; }
	public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
	public ActionProvider getActionProvider() { return null; }
	/**
	 * There is never an action view here, so expanding and collapsing both report that nothing
	 * changed.
	 */
	public boolean expandActionView() { return false; }
	public boolean collapseActionView() { return false; }
	public boolean isActionViewExpanded() { return false; }
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
}
