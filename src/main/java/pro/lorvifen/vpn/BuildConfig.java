package pro.lorvifen.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pro.lorvifen.vpn.test";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stage";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "0.0.14";
  public static final String DEFAULT_SERVER_URL = "wss://test.vpn.example/vpn-ws";
  public static final boolean IS_TEST_BUILD = true;
  public static final String UPDATE_JSON_URL = "https://test.vpn.example/downloads/latest.json";
}
