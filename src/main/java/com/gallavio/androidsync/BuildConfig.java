package com.gallavio.androidsync;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.gallavio.androidsync";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodOnemediahub";
  public static final int VERSION_CODE = 1405;
  public static final String VERSION_NAME = "20.0.20171026";
  // Fields from build type: release
  public static final String AZURE_JAR_MD5 = "4D04A8EC53E3DDC0B9A7275221498B74";
  public static final String CAPPTAIN_JAR_MD5 = "-1";
  public static final Date buildTime = new Date(1509025417152L);
  // Fields from product flavor: prodOnemediahub
  public static final String FLAVOR_environment = "prod";
  public static final String FLAVOR_primaryBrand = "onemediahub";
}
