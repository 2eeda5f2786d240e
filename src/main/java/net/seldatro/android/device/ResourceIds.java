/*
 * Groups integer identifiers for string resources as public static final constants in the nested
 * StringIds class. Because they are compile-time constants, the compiler copies each value into
 * the code that uses it, so a changed value reaches callers only after they are recompiled.
 */
package net.seldatro.android.device;

/**
 * リソースIDを定義します。
 */
public final class ResourceIds {
    /**
     * 文字列リソースのIDです。
     */
    public static final class StringIds {
        /**
         * Constants are grouped by name rather than ordered by value; this one is listed above the
         * time_ group although its value is higher than theirs.
         */
        public static final int status_bar_notification_info_overflow = 2131558690;
        
        /**
         * The four time_ values are not consecutive: 2131558702 is followed by 2131558705.
         */
        public static final int time_am = 2131558700;
        public static final int time_format = 2131558701;
        public static final int time_format_24 = 2131558702;
        public static final int time_pm = 2131558705;
        
        /**
         * The 31 abc_ constants take consecutive values, 2131558400 through 2131558430, in listed
         * order, and no value in the class is used twice.
         */
        public static final int abc_action_bar_home_description = 2131558400;
        public static final int abc_action_bar_home_description_format = 2131558401;
        public static final int abc_action_bar_home_subtitle_description_format = 2131558402;
        public static final int abc_action_bar_up_description = 2131558403;
        public static final int abc_action_menu_overflow_description = 2131558404;
        public static final int abc_action_mode_done = 2131558405;
        public static final int abc_activity_chooser_view_see_all = 2131558406;
        public static final int abc_activitychooserview_choose_application = 2131558407;
        public static final int abc_capital_off = 2131558408;
        public static final int abc_capital_on = 2131558409;
        public static final int abc_font_family_body_1_material = 2131558410;
        public static final int abc_font_family_body_2_material = 2131558411;
        public static final int abc_font_family_button_material = 2131558412;
        public static final int abc_font_family_caption_material = 2131558413;
        public static final int abc_font_family_display_1_material = 2131558414;
        public static final int abc_font_family_display_2_material = 2131558415;
        public static final int abc_font_family_display_3_material = 2131558416;
        public static final int abc_font_family_display_4_material = 2131558417;
        public static final int abc_font_family_headline_material = 2131558418;
        public static final int abc_font_family_menu_material = 2131558419;
        public static final int abc_font_family_subhead_material = 2131558420;
        public static final int abc_font_family_title_material = 2131558421;
        public static final int abc_search_hint = 2131558422;
        public static final int abc_searchview_description_clear = 2131558423;
        public static final int abc_searchview_description_query = 2131558424;
        public static final int abc_searchview_description_search = 2131558425;
        public static final int abc_searchview_description_submit = 2131558426;
        public static final int abc_searchview_description_voice = 2131558427;
        public static final int abc_shareactionprovider_share_with = 2131558428;
        public static final int abc_shareactionprovider_share_with_application = 2131558429;
        public static final int abc_toolbar_collapse_description = 2131558430;
        
        /**
         * Its value, 2131558686, falls between the abc_ block and
         * status_bar_notification_info_overflow.
         */
        public static final int search_menu_title = 2131558686;
    };
}
