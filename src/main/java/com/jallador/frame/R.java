package com.jallador.frame;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int skyzoo_icon_background = 0x7f04000d;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_skyzoo_foreground = 0x7f060058;
  }

  public static final class layout {
    private layout() {}

    public static int window_probe_player = 0x7f0a0013;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e0000;
    public static int approve = 0x7f0e0001;
    public static int cancel = 0x7f0e0002;
    public static int connect_wifi = 0x7f0e0003;
    public static int new_code = 0x7f0e0004;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0000;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f110000;
  }
}
