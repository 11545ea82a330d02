/*
 * Static wrappers for reading a display's rotation and for adding a menu item with click listener,
 * icon and action-bar show mode, marked for API level 11.
 */
package org.welvovan.common.wrap;

import android.annotation.TargetApi;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

@TargetApi(11)
public class WrapMethods
{
    public static int getRotation(Display d)
    {
        return d.getRotation();
    }
    //=============================================================================================

    public static void addMenuHolo(Menu menu, int resId, int iconId, int showMode,
            MenuItem.OnMenuItemClickListener listener)
    {
        // showMode goes straight to setShowAsAction.
        menu.add(resId).setOnMenuItemClickListener(listener)
            .setIcon(iconId).setShowAsAction(showMode);
    }
    //=============================================================================================

}
