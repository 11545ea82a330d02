package org.belbero.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.belbero.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 163;
  public static final String VERSION_NAME = "1.1.6";
  public static final boolean ALLOW_AUTO_UPDATE = true;
}
