package com.wellebex.tradekeyboardgmu;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int hltkb_pop_enter_anim=2130772026;
        public static final int hltkb_pop_exit_anim=2130772027;

        private anim() {
        }

    }

    public static final class color {
        public static final int hltkb_function_bgcolor_pressed=2131100097;
        public static final int hltkb_number_bgcolor_nopressed=2131100098;
        public static final int hltkb_number_bgcolor_pressed=2131100099;

        private color() {
        }

    }

    public static final class drawable {
        public static final int hlkb_keyboard_btn_delet=2131231164;
        public static final int hlkb_keyboard_btn_upcase=2131231165;
        public static final int hlkb_keyboard_but_a1=2131231166;
        public static final int hlkb_keyboard_but_a2=2131231167;
        public static final int hlkb_keyboard_but_a3=2131231168;
        public static final int hlkb_keyboard_but_a4=2131231169;
        public static final int hlkb_keyboard_but_a4_selected=2131231170;
        public static final int hltkb_functionbutton_selector=2131231213;
        public static final int hltkb_keyboard_btn_delet=2131231214;
        public static final int hltkb_numberbutton_selector=2131231215;
        public static final int hltkb_trade_keyboard_flag=2131231216;
        public static final int hs_back_arrow_blue=2131231246;
        public static final int hs_back_arrow_red=2131231247;

        private drawable() {
        }

    }

    public static final class id {
        public static final int add_button=2131296394;
        public static final int buttonContainer=2131296517;
        public static final int del_button=2131296692;
        public static final int image_hide=2131297102;
        public static final int infocontainer=2131297124;
        public static final int keyboard_toolbar=2131297210;
        public static final int keyboard_voicebutton=2131297212;
        public static final int linear=2131297300;
        public static final int number_button_0=2131297660;
        public static final int number_button_1=2131297661;
        public static final int number_button_2=2131297662;
        public static final int number_button_3=2131297663;
        public static final int number_button_4=2131297664;
        public static final int number_button_5=2131297665;
        public static final int number_button_6=2131297666;
        public static final int number_button_7=2131297667;
        public static final int number_button_8=2131297668;
        public static final int number_button_9=2131297669;
        public static final int number_button_ponit=2131297670;
        public static final int qwMultiKeyBoardView=2131297872;
        public static final int rootview=2131297936;
        public static final int sub_button=2131298153;
        public static final int switch_keyboard=2131298179;
        public static final int trade_keyboard_icon=2131298360;
        public static final int trade_price_name=2131298365;
        public static final int trade_volume_name=2131298372;

        private id() {
        }

    }

    public static final class layout {
        public static final int hltkb_tradecode_keyboard=2131493079;
        public static final int hltkb_tradeprice_keyboard=2131493080;
        public static final int hltkb_tradevolume_keyboard=2131493081;

        private layout() {
        }

    }

    public static final class string {
        public static final int jsapi_tradekeyboard=2131755257;

        private string() {
        }

    }

    public static final class style {
        public static final int hltkb_take_photo_anim=2131821181;

        private style() {
        }

    }

}
