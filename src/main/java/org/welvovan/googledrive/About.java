package org.welvovan.googledrive;

/**
 * The signed-in Drive user.
 */
public class About {
	public String displayName;
}
