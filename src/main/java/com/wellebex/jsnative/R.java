package com.wellebex.jsnative;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static final int hljsn_slide_in_bottom = 2130772006;
    public static final int hljsn_slide_in_left = 2130772007;
    public static final int hljsn_slide_in_right = 2130772008;
    public static final int hljsn_slide_in_top = 2130772009;
    public static final int hljsn_slide_out_bottom = 2130772010;
    public static final int hljsn_slide_out_left = 2130772011;
    public static final int hljsn_slide_out_null = 2130772012;
    public static final int hljsn_slide_out_right = 2130772013;
    public static final int hljsn_slide_out_top = 2130772014;
    public static final int hljsn_tip = 2130772015;
  }

  public static final class bool {
    private bool() {}

    public static final int weex_is_right_to_left = 2131034117;
  }

  public static final class color {
    private color() {}

    public static final int bg = 2131099822;
    public static final int controller_bg = 2131099988;
    public static final int controller_tv_color = 2131099989;
  }

  public static final class dimen {
    private dimen() {}

    public static final int wheeltextsize = 2131165548;
  }

  public static final class drawable {
    private drawable() {}

    public static final int dot_focused = 2131231042;
    public static final int dot_normal = 2131231043;
    public static final int hljsn_loading = 2131231163;
    public static final int test_logo = 2131231769;
    public static final int weex_error = 2131231871;
    public static final int wheels = 2131231874;
    public static final int xui_exit = 2131231879;
  }

  public static final class id {
    private id() {}

    public static final int container = 2131296651;
    public static final int dot1 = 2131296754;
    public static final int dot2 = 2131296755;
    public static final int dot3 = 2131296756;
    public static final int dots = 2131296757;
    public static final int hlwg_mp_loading_view = 2131297026;
    public static final int iv_center_play = 2131297169;
    public static final int iv_fullscreen = 2131297173;
    public static final int iv_logo = 2131297178;
    public static final int iv_play = 2131297190;
    public static final int ll_bottom = 2131297408;
    public static final int sb_progress = 2131297963;
    public static final int tv_title = 2131298431;
    public static final int tv_total = 2131298432;
    public static final int tv_watched = 2131298436;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_wxpage = 2131492913;
    public static final int hswg_mp_loading_view = 2131493107;
    public static final int view_controller = 2131493344;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int bf = 2131623938;
    public static final int hp = 2131623939;
    public static final int k_play = 2131623940;
    public static final int k_stop = 2131623941;
  }

  public static final class style {
    private style() {}

    public static final int ThemeDialog = 2131820976;
  }
}
