package de.melvanex.whoscalling;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alvonia.insight.whoscallingpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playStore";
  public static final int VERSION_CODE = 2023052301;
  public static final String VERSION_NAME = "1.2.67";

}
