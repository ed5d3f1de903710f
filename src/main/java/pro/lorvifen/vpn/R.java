package pro.lorvifen.vpn;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_vpn_app = 2131165336;

    private drawable() {}
  }

  public static final class id {
    public static int connectButton = 2131230828;
    public static int connectedAsView = 2131230829;
    public static int disconnectButton = 2131230858;
    public static int ipAddressView = 2131230922;
    public static int logTitleView = 2131230937;
    public static int logsView = 2131230938;
    public static int menuButton = 2131230964;
    public static int serverInput = 2131231082;
    public static int tokenInput = 2131231150;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int connect = 2131623983;
    public static int disconnect = 2131623984;

    private string() {}
  }

  public static final class style {
    public static int Theme_LorvifenVpnMvp = 2131690023;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131820544;
    public static int network_security_config = 2131820545;

    private xml() {}
  }
}
