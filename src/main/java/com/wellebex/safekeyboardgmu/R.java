package com.wellebex.safekeyboardgmu;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int hlskb_pop_enter_anim = 2130772024;
        public static final int hlskb_pop_exit_anim = 2130772025;

        private anim() {
        }
    }

    public static final class color {
        public static final int hlskb_C8C8C8 = 2131100067;
        public static final int hlskb_CF5F5F5 = 2131100068;
        public static final int hlskb_DCDCDC = 2131100069;
        public static final int hlskb_E505050 = 2131100070;
        public static final int hlskb_E787878 = 2131100071;
        public static final int hlskb_ECECEC = 2131100072;
        public static final int hlskb_F0F0F0 = 2131100073;
        public static final int hlskb_FF545A = 2131100074;
        public static final int hlskb_background_tab_pressed = 2131100075;
        public static final int hlskb_black = 2131100076;
        public static final int hlskb_blue = 2131100077;
        public static final int hlskb_colorAccent = 2131100078;
        public static final int hlskb_colorPrimary = 2131100079;
        public static final int hlskb_colorPrimaryDark = 2131100080;
        public static final int hlskb_common_list_divider = 2131100081;
        public static final int hlskb_freshblogsbg = 2131100082;
        public static final int hlskb_green = 2131100083;
        public static final int hlskb_grey = 2131100084;
        public static final int hlskb_greytow = 2131100085;
        public static final int hlskb_hotsblogsbg = 2131100086;
        public static final int hlskb_light_gray_text = 2131100087;
        public static final int hlskb_menu_bottom_bg = 2131100088;
        public static final int hlskb_new_tex_content = 2131100089;
        public static final int hlskb_pink = 2131100090;
        public static final int hlskb_red = 2131100091;
        public static final int hlskb_transparent = 2131100092;
        public static final int hlskb_transparentwhite = 2131100093;
        public static final int hlskb_view_pressed = 2131100094;
        public static final int hlskb_view_unpressed = 2131100095;
        public static final int hlskb_white = 2131100096;

        private color() {
        }
    }

    public static final class drawable {
        public static final int hlskb_button_off = 2131231211;
        public static final int hlskb_button_on = 2131231212;

        private drawable() {
        }
    }

    public static final class id {
        public static final int LetterGroup = 2131296282;
        public static final int NumberGroup = 2131296286;
        public static final int clearBT = 2131296623;
        public static final int finish = 2131296906;
        public static final int keyBoard_ll = 2131297206;
        public static final int number = 2131297657;
        public static final int numberA = 2131297658;
        public static final int numberChageBT = 2131297659;
        public static final int numberpad_kb = 2131297676;
        public static final int passguard_kb = 2131297757;
        public static final int prompt_linearL = 2131297832;
        public static final int symbol = 2131298252;
        public static final int symbol_kb = 2131298253;
        public static final int titleText = 2131298325;
        public static final int turnBT = 2131298398;

        private id() {
        }
    }

    public static final class layout {
        public static final int hlskb_keyboard = 2131493075;
        public static final int hlskb_numpad_s = 2131493076;
        public static final int hlskb_passguard_s = 2131493077;
        public static final int hlskb_symbol_s = 2131493078;

        private layout() {
        }
    }

    public static final class string {
        public static final int jsapi_safekeyboard = 2131755246;

        private string() {
        }
    }

    public static final class style {
        public static final int hlskb_take_photo_anim = 2131821180;

        private style() {
        }
    }
}
