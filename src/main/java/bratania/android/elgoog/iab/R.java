package bratania.android.elgoog.iab;

public final class R {

    public static final class attr {
        public static final int res_f869b0ab__display_name = 0x7f010002;
        public static final int res_f869b0ab__dx = 0x7f010003;
        public static final int res_f869b0ab__dy = 0x7f010004;
        public static final int res_f869b0ab__font = 0x7f010005;
        public static final int res_f869b0ab__font__style = 0x7f010006;
        public static final int res_f869b0ab__fonts = 0x7f010007;
        public static final int res_f869b0ab__padding_bottom = 0x7f010008;
        public static final int res_f869b0ab__padding_left = 0x7f010009;
        public static final int res_f869b0ab__padding_right = 0x7f01000a;
        public static final int res_f869b0ab__padding_top = 0x7f01000b;
        public static final int res_f869b0ab__uri = 0x7f01000c;
    }

    public static final class bool {
        public static final int res_f869b0ab__apis__10_plus = 0x7f090002;
        public static final int res_f869b0ab__apis__11_plus = 0x7f090004;
        public static final int res_f869b0ab__apis__12_plus = 0x7f090006;
        public static final int res_f869b0ab__apis__13_plus = 0x7f090008;
        public static final int res_f869b0ab__apis__14_plus = 0x7f09000a;
        public static final int res_f869b0ab__apis__15_plus = 0x7f09000c;
        public static final int res_f869b0ab__apis__16_plus = 0x7f09000e;
        public static final int res_f869b0ab__apis__17_plus = 0x7f090010;
        public static final int res_f869b0ab__apis__18_plus = 0x7f090012;
        public static final int res_f869b0ab__apis__19_plus = 0x7f090014;
        public static final int res_f869b0ab__apis__20_plus = 0x7f090016;
        public static final int res_f869b0ab__apis__21_plus = 0x7f090018;
        public static final int res_f869b0ab__apis__22_plus = 0x7f09001a;
        public static final int res_f869b0ab__apis__23_plus = 0x7f09001c;
        public static final int res_f869b0ab__apis__24_plus = 0x7f09001e;
        public static final int res_f869b0ab__apis__25_plus = 0x7f090020;
        public static final int res_f869b0ab__apis__26_plus = 0x7f090022;
        public static final int res_f869b0ab__apis__27_plus = 0x7f090024;
        public static final int res_f869b0ab__apis__28_plus = 0x7f090026;
        public static final int res_f869b0ab__apis__29_plus = 0x7f090028;
        public static final int res_f869b0ab__apis__30_plus = 0x7f09002a;
        public static final int res_f869b0ab__apis__4_plus = 0x7f09002c;
        public static final int res_f869b0ab__apis__5_plus = 0x7f09002d;
        public static final int res_f869b0ab__apis__6_plus = 0x7f09002e;
        public static final int res_f869b0ab__apis__7_plus = 0x7f09002f;
        public static final int res_f869b0ab__apis__8_plus = 0x7f090030;
        public static final int res_f869b0ab__apis__9_plus = 0x7f090031;
        public static final int res_f869b0ab__apis__less_than_10 = 0x7f090003;
        public static final int res_f869b0ab__apis__less_than_11 = 0x7f090005;
        public static final int res_f869b0ab__apis__less_than_12 = 0x7f090007;
        public static final int res_f869b0ab__apis__less_than_13 = 0x7f090009;
        public static final int res_f869b0ab__apis__less_than_14 = 0x7f09000b;
        public static final int res_f869b0ab__apis__less_than_15 = 0x7f09000d;
        public static final int res_f869b0ab__apis__less_than_16 = 0x7f09000f;
        public static final int res_f869b0ab__apis__less_than_17 = 0x7f090011;
        public static final int res_f869b0ab__apis__less_than_18 = 0x7f090013;
        public static final int res_f869b0ab__apis__less_than_19 = 0x7f090015;
        public static final int res_f869b0ab__apis__less_than_20 = 0x7f090017;
        public static final int res_f869b0ab__apis__less_than_21 = 0x7f090019;
        public static final int res_f869b0ab__apis__less_than_22 = 0x7f09001b;
        public static final int res_f869b0ab__apis__less_than_23 = 0x7f09001d;
        public static final int res_f869b0ab__apis__less_than_24 = 0x7f09001f;
        public static final int res_f869b0ab__apis__less_than_25 = 0x7f090021;
        public static final int res_f869b0ab__apis__less_than_26 = 0x7f090023;
        public static final int res_f869b0ab__apis__less_than_27 = 0x7f090025;
        public static final int res_f869b0ab__apis__less_than_28 = 0x7f090027;
        public static final int res_f869b0ab__apis__less_than_29 = 0x7f090029;
        public static final int res_f869b0ab__apis__less_than_30 = 0x7f09002b;
        public static final int res_f869b0ab__apis__less_than_4 = 0x7f090032;
        public static final int res_f869b0ab__apis__less_than_5 = 0x7f090033;
        public static final int res_f869b0ab__apis__less_than_6 = 0x7f090034;
        public static final int res_f869b0ab__apis__less_than_7 = 0x7f090035;
        public static final int res_f869b0ab__apis__less_than_8 = 0x7f090036;
        public static final int res_f869b0ab__apis__less_than_9 = 0x7f090037;
    }

    public static final class dimen {
        public static final int res_f869b0ab__action_icon__size = 0x7f0c0005;
        public static final int res_f869b0ab__app_widget__margin = 0x7f0c0000;
        public static final int res_f869b0ab__app_widget__min_width_1_cell = 0x7f0c0006;
        public static final int res_f869b0ab__app_widget__min_width_1p5_cells = 0x7f0c0007;
        public static final int res_f869b0ab__app_widget__min_width_2_cells = 0x7f0c0008;
        public static final int res_f869b0ab__app_widget__min_width_2p5_cells = 0x7f0c0009;
        public static final int res_f869b0ab__app_widget__min_width_3_cells = 0x7f0c000a;
        public static final int res_f869b0ab__app_widget__min_width_3p5_cells = 0x7f0c000b;
        public static final int res_f869b0ab__app_widget__min_width_4_cells = 0x7f0c000c;
        public static final int res_f869b0ab__app_widget__min_width_5_cells = 0x7f0c000d;
        public static final int res_f869b0ab__app_widget__min_width_6_cells = 0x7f0c000e;
        public static final int res_f869b0ab__text_size__small = 0x7f0c000f;
    }

    public static final class id {
        public static final int bold = 0x7f0e0007;
        public static final int italic = 0x7f0e0008;
        public static final int normal = 0x7f0e0009;
    }

    public static final class layout {
        public static final int elgoog_iab_ca6d0d5f__activity__iab = 0x7f040021;
    }

    public static final class style {
        public static final int Res_F869B0AB__BaseThemeHelper_Translucent_NoActionBar = 0x7f0b0005;
        public static final int Res_F869B0AB__BaseTheme_Translucent_NoActionBar = 0x7f0b0000;
        public static final int Res_F869B0AB__Theme_Translucent_NoActionBar = 0x7f0b0006;
    }

    public static final class styleable {
        public static final int[] Res_f869b0ab_Font = {0x7f010002, 0x7f010003, 0x7f010004, 0x7f010006, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c};
        public static final int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;
        public static final int Res_f869b0ab_Font_res_f869b0ab__dx = 1;
        public static final int Res_f869b0ab_Font_res_f869b0ab__dy = 2;
        public static final int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;
        public static final int Res_f869b0ab_Font_res_f869b0ab__uri = 8;
    }

}
