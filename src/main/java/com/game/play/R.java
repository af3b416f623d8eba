package com.game.play;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int ic_launcher_background = 0x7f030004;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_background = 0x7f050008;

    public static int ic_launcher_foreground = 0x7f050009;

    public static int ic_thumb_down = 0x7f05000a;

    public static int ic_thumb_up = 0x7f05000b;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_foreground = 0x7f090001;

    public static int ic_launcher_round = 0x7f090002;
  }

  public static final class string {

    private string() {}

    public static int app_name = 0x7f0a0001;

    public static int install = 0x7f0a0011;

    public static int open = 0x7f0a0057;

    public static int search_apps = 0x7f0a005a;

    public static int submit_app = 0x7f0a0061;

    public static int tab_account = 0x7f0a0064;

    public static int tab_apps = 0x7f0a0065;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 0x7f0b0000;
  }

  public static final class xml {

    private xml() {}

    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    public static int file_paths = 0x7f0d0002;

    public static int network_security_config = 0x7f0d0003;
  }
}
