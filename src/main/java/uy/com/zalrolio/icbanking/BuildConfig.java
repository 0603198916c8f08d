package uy.com.zalrolio.icbanking;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ni.com.lafise";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tailored";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "4.0.6";
}
