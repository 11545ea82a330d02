/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package org.belbero.android;

public final class Manifest
{
public final static class permission {
    public static final java.lang.String C2D_MESSAGE = "org.belbero.android.permission.C2D_MESSAGE";
}
}
