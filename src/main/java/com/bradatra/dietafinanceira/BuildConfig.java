package com.bradatra.dietafinanceira;

public final class BuildConfig {
    public static final String API_BASE_URL = "https://backend.example";
    public static final String APPLICATION_ID = "com.bradatra.dietafinanceira";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String GOOGLE_SERVER_CLIENT_ID = "PENDENTE_GOOGLE_CLIENT_ID";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
