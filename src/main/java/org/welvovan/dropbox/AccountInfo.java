package org.welvovan.dropbox;

/**
 * The signed-in Dropbox account.
 */
public class AccountInfo {
	public String displayName;
}
