package com.github.kr328.clash;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.github.metacubex.clash.meta";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "meta-alpha";
  public static final int VERSION_CODE = 210001;
  public static final String VERSION_NAME = "2.10.1.Meta-Alpha.debug";
  public static final boolean PREMIUM = Boolean.parseBoolean("false");
}
