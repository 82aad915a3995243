package com.taltevel.chatflix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.chatflix.chatflix";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.11";
  public static final int VERSION_CODE = 53;
}
