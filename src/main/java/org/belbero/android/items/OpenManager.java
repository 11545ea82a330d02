/*
 * Routes an internal link to the user page or the group page activity, checking for a user link
 * first; a link of neither type opens nothing.
 */
package org.belbero.android.items;

import android.support.v4.app.FragmentActivity;

import org.belbero.android.activity.GroupPageActivity;
import org.belbero.android.activity.UserPageActivity;

public class OpenManager {
    public static void openPage(FragmentActivity ctx, String link) {
        if (InnLink.isUserLink(link)) {
            UserPageActivity.startPage(ctx, link);
        } else if (InnLink.isGroupLink(link)) {
            GroupPageActivity.startPage(ctx, link);
        }
    }
}
