package com.e123;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.e123";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.8.1";
    public static final long VERSION_CODE = 181L;
}
