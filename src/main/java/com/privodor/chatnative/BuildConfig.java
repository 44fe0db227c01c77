package com.privodor.chatnative;

/**
 * Automatic project build config (host URL, version, debug).
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.privodor.chatnative";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.1.2";
    public static final String BASE_URL = System.getProperty("ayw.baseUrl", "https://chat.example/");
    public static final String UPDATE_BASE_URL = System.getProperty("ayw.updateUrl", "https://updates.example/");
    public static final long STREAM_SILENCE_TIMEOUT_MS = 120_000L;
}
