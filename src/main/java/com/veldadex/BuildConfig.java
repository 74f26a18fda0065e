package com.veldadex;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.veldadex";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "3.1.0";
    // URL do servidor.
    public static final String SERVER_URL = "https://player.media-server.example";
}
