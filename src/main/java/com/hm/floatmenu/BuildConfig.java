package com.hm.floatmenu;

/**
 * Automatically generated file. DO NOT MODIFY
 * 自动生成玩不要动我
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.hm.floatmenu";
  public static final String BUILD_TYPE = "release";
  public static final String APK_TARGET = "1296";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.9";
}
