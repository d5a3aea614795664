package pl.evvaza;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "pl.evvaza";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";

    /**
     * Default backend API root.
     */
    public static final String DEFAULT_API_URL = "https://backend.example/api";
}
