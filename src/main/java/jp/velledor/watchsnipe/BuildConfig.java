package jp.velledor.watchsnipe;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.velledor.watchsnipe";
  public static final String BUILD_TYPE = "release";
  public static final String DISTRIBUTION = "site";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0";
  public static final boolean ALLOW_REAL_BID = true;
}
