package com.solberio.translator;

public final class R {

  public static final class drawable {
    public static int ic_stat_conversion = 0x7f040008;
    public static int ic_launcher_foreground = 0x7f040007;
    public static int bg = 0x7f040000;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090003;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;

    private xml() {}
  }

  public static final class color {
    public static int launcher_bg = 0x7f020005;
    public static int app_bg = 0x7f020002;

    private color() {}
  }

  public static final class style {
    public static int Theme_SolbeRioYi = 0x7f0a0007;

    private style() {}
  }

  private R() {}
}
