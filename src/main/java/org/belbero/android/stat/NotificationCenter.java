/*
 * Holds one global flag for whether sound notifications are used.
 */
package org.belbero.android.stat;

public class NotificationCenter
{
    public static boolean PrefUseSoundNotification;
}
