package com.wellebex.jsnative;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellebex.jsnative";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.25.4.20200306";
  public static final boolean ENABLE_LOG = false;
  public static final long BUILD_NUMBER = 20995416L;
  public static final String JS_ENGINE = "jsc";
  public static final String WEEX_VERSION = "0.24.4";
  public static final String BINDINGX_VERSION = "1.5.0";
}
