package org.daldano.androidtv;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.karahost.karaboxtv";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEVELOPMENT = false;

  public static final int VERSION_CODE = 11199;

  public static final String VERSION_NAME = "0.1.11";
}
