package com.example.simplemessenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.simplemessenger";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "1.0.73";
  public static final String TENOR_API_KEY = "YOUR_TENOR_API_KEY";
}
