package org.welvovan.common.helpers;

/**
 * Operating system checks for the desktop harness.
 */
public class JavaHelper {

	static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows() {
		return OS.contains("win");
	}

	public static boolean isMac() {
		return OS.contains("mac");
	}
}
