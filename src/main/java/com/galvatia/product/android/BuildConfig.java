package com.galvatia.product.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.galvatia.product.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "0.2.19";
    public static final String CONTROL_PLANE_BASE_URL = "https://cp.service.example/";
}
