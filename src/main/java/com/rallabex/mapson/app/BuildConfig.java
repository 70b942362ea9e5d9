package com.rallabex.mapson.app;

public final class BuildConfig {
      public static final boolean DEBUG = false;
      public static final String APPLICATION_ID = "com.coderminus.maps";
      public static final String BUILD_TYPE = "release";
      public static final String FLAVOR = "paidGoogle";
      public static final int VERSION_CODE = 89;
      public static final String VERSION_NAME = "3.0.1";
      public static final Boolean DEVELOPER_MODE = false;
      public static final Boolean ENABLE_TRACKS = true;
      public static final String FLAVOR_price = "paid";
      public static final String FLAVOR_store = "google";
      public static final String AUTHORITY = "com.coderminus.maps.provider";
}
