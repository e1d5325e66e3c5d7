package com.belnefen.mirror;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060039;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f08005d;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_BeeboMirror = 0x7f0f010f;

    private style() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 0x7f110000;

    private xml() {}
  }
}
