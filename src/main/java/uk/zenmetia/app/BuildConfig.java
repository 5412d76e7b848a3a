package uk.zenmetia.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "uk.zenmetia.app";
    public static final String BUILD_TYPE     = "release";
    public static final String VERSION_NAME   = "0.2.8";
    public static final int    VERSION_CODE   = 10;
    public static final boolean DEBUG   = false;
    public static final boolean DEMO    = false;
    public static final boolean GLASS   = false;
    public static final boolean PAY_LINK = true;
}
