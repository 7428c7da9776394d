package com.cyvofen.bczCake;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyvofen.bczCake";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.3.8";
    public static final int VERSION_CODE = 13800;
}
