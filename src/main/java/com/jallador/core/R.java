package com.jallador.core;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_skyzoo_foreground = 0x7f060058;
    public static int ic_skyzoo_monochrome = 0x7f060059;
    public static int skyzoo_logo_primary = 0x7f060067;
    public static int skyzoo_logo_white = 0x7f060068;
  }

  public static final class font {
    private font() {}

    public static int manrope_bold = 0x7f070000;
    public static int manrope_regular = 0x7f070001;
    public static int manrope_semibold = 0x7f070002;
  }

  public static final class raw {
    private raw() {}

    public static int isrg_root_x1 = 0x7f0d0010;
  }
}
