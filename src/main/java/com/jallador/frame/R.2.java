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

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0000;
  }
}
