package bratania.android.wls;

/** AUTO-GENERATED FILE. DO NOT MODIFY */
public final class R {

    public static final class attr {
        public static final int res_f869b0ab__display_name = 2130771970;

        public static final int res_f869b0ab__dx = 2130771971;

        public static final int res_f869b0ab__dy = 2130771972;

        public static final int res_f869b0ab__font = 2130771973;

        public static final int res_f869b0ab__font__style = 2130771974;

        public static final int res_f869b0ab__fonts = 2130771975;

        public static final int res_f869b0ab__padding_bottom = 2130771976;

        public static final int res_f869b0ab__padding_left = 2130771977;

        public static final int res_f869b0ab__padding_right = 2130771978;

        public static final int res_f869b0ab__padding_top = 2130771979;

        public static final int res_f869b0ab__uri = 2130771980;
    }

    public static final class bool {
        /** Do we use 10+? */
        public static final int res_f869b0ab__apis__10_plus = 2131296258;

        /** Do we use 11+? */
        public static final int res_f869b0ab__apis__11_plus = 2131296260;

        /** Do we use 12+? */
        public static final int res_f869b0ab__apis__12_plus = 2131296262;

        /** Do we use 13+? */
        public static final int res_f869b0ab__apis__13_plus = 2131296264;

        /** Do we use 14+? */
        public static final int res_f869b0ab__apis__14_plus = 2131296266;

        /** Do we use 15+? */
        public static final int res_f869b0ab__apis__15_plus = 2131296268;

        /** Do we use 16+? */
        public static final int res_f869b0ab__apis__16_plus = 2131296270;

        /** Do we use 17+? */
        public static final int res_f869b0ab__apis__17_plus = 2131296272;

        /** Do we use 18+? */
        public static final int res_f869b0ab__apis__18_plus = 2131296274;

        /** Do we use 19+? */
        public static final int res_f869b0ab__apis__19_plus = 2131296276;

        /** Do we use 20+? */
        public static final int res_f869b0ab__apis__20_plus = 2131296278;

        /** Do we use 21+? */
        public static final int res_f869b0ab__apis__21_plus = 2131296280;

        /** Do we use 22+? */
        public static final int res_f869b0ab__apis__22_plus = 2131296282;

        /** Do we use 23+? */
        public static final int res_f869b0ab__apis__23_plus = 2131296284;

        /** Do we use 24+? */
        public static final int res_f869b0ab__apis__24_plus = 2131296286;

        /** Do we use 25+? */
        public static final int res_f869b0ab__apis__25_plus = 2131296288;

        /** Do we use 26+? */
        public static final int res_f869b0ab__apis__26_plus = 2131296290;

        /** Do we use 27+? */
        public static final int res_f869b0ab__apis__27_plus = 2131296292;

        /** Do we use 28+? */
        public static final int res_f869b0ab__apis__28_plus = 2131296294;

        /** Do we use 29+? */
        public static final int res_f869b0ab__apis__29_plus = 2131296296;

        /** Do we use 30+? */
        public static final int res_f869b0ab__apis__30_plus = 2131296298;

        /** Do we use 4+? */
        public static final int res_f869b0ab__apis__4_plus = 2131296300;

        /** Do we use 5+? */
        public static final int res_f869b0ab__apis__5_plus = 2131296301;

        /** Do we use 6+? */
        public static final int res_f869b0ab__apis__6_plus = 2131296302;

        /** Do we use 7+? */
        public static final int res_f869b0ab__apis__7_plus = 2131296303;

        /** Do we use 8+? */
        public static final int res_f869b0ab__apis__8_plus = 2131296304;

        /** Do we use 9+? */
        public static final int res_f869b0ab__apis__9_plus = 2131296305;

        /** Do we use &lt; 10? */
        public static final int res_f869b0ab__apis__less_than_10 = 2131296259;

        /** Do we use &lt; 11? */
        public static final int res_f869b0ab__apis__less_than_11 = 2131296261;

        /** Do we use &lt; 12? */
        public static final int res_f869b0ab__apis__less_than_12 = 2131296263;

        /** Do we use &lt; 13? */
        public static final int res_f869b0ab__apis__less_than_13 = 2131296265;

        /** Do we use &lt; 14? */
        public static final int res_f869b0ab__apis__less_than_14 = 2131296267;

        /** Do we use &lt; 15? */
        public static final int res_f869b0ab__apis__less_than_15 = 2131296269;

        /** Do we use &lt; 16? */
        public static final int res_f869b0ab__apis__less_than_16 = 2131296271;

        /** Do we use &lt; 17? */
        public static final int res_f869b0ab__apis__less_than_17 = 2131296273;

        /** Do we use &lt; 18? */
        public static final int res_f869b0ab__apis__less_than_18 = 2131296275;

        /** Do we use &lt; 19? */
        public static final int res_f869b0ab__apis__less_than_19 = 2131296277;

        /** Do we use &lt; 20? */
        public static final int res_f869b0ab__apis__less_than_20 = 2131296279;

        /** Do we use &lt; 21? */
        public static final int res_f869b0ab__apis__less_than_21 = 2131296281;

        /** Do we use &lt; 22? */
        public static final int res_f869b0ab__apis__less_than_22 = 2131296283;

        /** Do we use &lt; 23? */
        public static final int res_f869b0ab__apis__less_than_23 = 2131296285;

        /** Do we use &lt; 24? */
        public static final int res_f869b0ab__apis__less_than_24 = 2131296287;

        /** Do we use &lt; 25? */
        public static final int res_f869b0ab__apis__less_than_25 = 2131296289;

        /** Do we use &lt; 26? */
        public static final int res_f869b0ab__apis__less_than_26 = 2131296291;

        /** Do we use &lt; 27? */
        public static final int res_f869b0ab__apis__less_than_27 = 2131296293;

        /** Do we use &lt; 28? */
        public static final int res_f869b0ab__apis__less_than_28 = 2131296295;

        /** Do we use &lt; 29? */
        public static final int res_f869b0ab__apis__less_than_29 = 2131296297;

        /** Do we use &lt; 30? */
        public static final int res_f869b0ab__apis__less_than_30 = 2131296299;

        /** Do we use &lt; 4? */
        public static final int res_f869b0ab__apis__less_than_4 = 2131296306;

        /** Do we use &lt; 5? */
        public static final int res_f869b0ab__apis__less_than_5 = 2131296307;

        /** Do we use &lt; 6? */
        public static final int res_f869b0ab__apis__less_than_6 = 2131296308;

        /** Do we use &lt; 7? */
        public static final int res_f869b0ab__apis__less_than_7 = 2131296309;

        /** Do we use &lt; 8? */
        public static final int res_f869b0ab__apis__less_than_8 = 2131296310;

        /** Do we use &lt; 9? */
        public static final int res_f869b0ab__apis__less_than_9 = 2131296311;
    }

    public static final class dimen {
        /** Defines default size for action icon. */
        public static final int res_f869b0ab__action_icon__size = 2131492869;

        /** Margin for App Widget. */
        public static final int res_f869b0ab__app_widget__margin = 2131492864;

        /** To support min-width for widgets resizing. */
        public static final int res_f869b0ab__app_widget__min_width_1_cell = 2131492870;

        /** To support min-width for widgets resizing. */
        public static final int res_f869b0ab__app_widget__min_width_1p5_cells = 2131492871;

        /** To support min-width for widgets resizing. */
        public static final int res_f869b0ab__app_widget__min_width_2_cells = 2131492872;

        /** To support min-width for widgets resizing. */
        public static final int res_f869b0ab__app_widget__min_width_2p5_cells = 2131492873;

        /** To support min-width for widgets resizing. */
        public static final int res_f869b0ab__app_widget__min_width_3_cells = 2131492874;

        /** To support min-width for widgets resizing. */
        public static final int res_f869b0ab__app_widget__min_width_3p5_cells = 2131492875;

        /** To support min-width for widgets resizing. */
        public static final int res_f869b0ab__app_widget__min_width_4_cells = 2131492876;

        /** To support min-width for widgets resizing. */
        public static final int res_f869b0ab__app_widget__min_width_5_cells = 2131492877;

        /** To support min-width for widgets resizing. */
        public static final int res_f869b0ab__app_widget__min_width_6_cells = 2131492878;

        /** Small text size. */
        public static final int res_f869b0ab__text_size__small = 2131492879;
    }

    public static final class style {
        public static final int Res_F869B0AB__BaseThemeHelper_Translucent_NoActionBar = 2131427333;

        public static final int Res_F869B0AB__BaseTheme_Translucent_NoActionBar = 2131427328;

        public static final int Res_F869B0AB__Theme_Translucent_NoActionBar = 2131427334;
    }

    public static final class styleable {
        /**
         * Attributes of the font styleable.
         */
        public static final int[] Res_f869b0ab_Font = {
                2130771970, 2130771971, 2130771972, 2130771974,
                2130771976, 2130771977, 2130771978, 2130771979,
                2130771980
        };

        /** Index of {@link R.attr#res_f869b0ab__display_name} in {@link #Res_f869b0ab_Font}. */
        public static final int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;

        /** Index of {@link R.attr#res_f869b0ab__dx} in {@link #Res_f869b0ab_Font}. */
        public static final int Res_f869b0ab_Font_res_f869b0ab__dx = 1;

        /** Index of {@link R.attr#res_f869b0ab__dy} in {@link #Res_f869b0ab_Font}. */
        public static final int Res_f869b0ab_Font_res_f869b0ab__dy = 2;

        /** Index of {@link R.attr#res_f869b0ab__font__style} in {@link #Res_f869b0ab_Font}. */
        public static final int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;

        /** Index of {@link R.attr#res_f869b0ab__padding_bottom} in {@link #Res_f869b0ab_Font}. */
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;

        /** Index of {@link R.attr#res_f869b0ab__padding_left} in {@link #Res_f869b0ab_Font}. */
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;

        /** Index of {@link R.attr#res_f869b0ab__padding_right} in {@link #Res_f869b0ab_Font}. */
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;

        /** Index of {@link R.attr#res_f869b0ab__padding_top} in {@link #Res_f869b0ab_Font}. */
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;

        /** Index of {@link R.attr#res_f869b0ab__uri} in {@link #Res_f869b0ab_Font}. */
        public static final int Res_f869b0ab_Font_res_f869b0ab__uri = 8;
    }

    public static final class id {
        /** For font-style. */
        public static final int bold = 2131623943;

        /** For font-style. */
        public static final int italic = 2131623944;

        /** For font-style. */
        public static final int normal = 2131623945;
    }

}
