package com.mirolio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.anmedia.dailymail.kindlefire";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dmgdmgProd";
  public static final String BRAND = "dmg";
  public static final String FLAVOR_client = "dmgdmg";
  public static final String FLAVOR_env = "prod";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String APP_NAME = "Mail+ Editions";
  public static final String API_ENDPOINT = "https://api-production.example/";
  public static final String ADOBE_ENV = "";
  public static final String CLIENT = "dmg";
  public static final String COMMIT_HASH = "f8dbf9f7c11c7698156a28bd5780eb9eccbab1be";
  public static final String BRANCH_NAME = "master";
  public static final String LOAD_ADOBE_SDK = "false";
  public static final String ADOBE_ID = "";
  public static final String WEBREADER = "https://webreader-production.example/";
}
