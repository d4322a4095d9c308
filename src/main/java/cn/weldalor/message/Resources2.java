/*
 * Int constants named after drawables and strings, grouped in two nested classes so code in this
 * package can use them by name. The values are literals, so nothing links a constant to the
 * resource it is named for; when resources change, the numbers here have to be updated by hand.
 * Neither class has behaviour, only fields.
 */
package cn.weldalor.message;

public final class Resources2 {
    /**
     * Drawable constants, grouped by name rather than sorted by value, so look entries up by name.
     */
    static public final class DrawableRes2 {
        public static final int default_avatar = 0x7f080144;
        public static final int default_ptr_flip = 0x7f080145;
        public static final int default_ptr_rotate = 0x7f080146;
        public static final int dialog_bg = 0x7f080150;
        /**
         * Left and right item backgrounds each come as a plain, trailing-underscore and pressed
         * entry with consecutive values; the underscore names are used as they stand.
         */
        public static final int dlg_item_bg_left = 0x7f080158;
        public static final int dlg_item_bg_left_ = 0x7f080159;
        public static final int dlg_item_bg_left_pressed = 0x7f08015a;
        public static final int dlg_item_bg_right = 0x7f08015b;
        public static final int dlg_item_bg_right_ = 0x7f08015c;
        public static final int dlg_item_bg_right_pressed = 0x7f08015d;
        public static final int dlg_item_click_selector = 0x7f08015e;
        public static final int dlg_item_normal = 0x7f08015f;
        /**
         * The selector and its normal and pressed entries have consecutive values.
         */
        public static final int et_bg_blue_selector = 0x7f080167;
        public static final int et_bg_normal = 0x7f080168;
        public static final int et_bg_pressed = 0x7f080169;
        public static final int indicator_arrow = 0x7f0802a8;
        public static final int indicator_bg_bottom = 0x7f0802ab;
        public static final int indicator_bg_top = 0x7f0802ac;
        public static final int load_fail = 0x7f0802bf;
        public static final int loading = 0x7f0802c0;
        public static final int pic_default = 0x7f080393;
        public static final int pic_default_blur = 0x7f080394;
        /**
         * Sheet backgrounds include a night entry, and the item selectors listed after them have
         * lower values.
         */
        public static final int sheet_bg = 0x7f08040e;
        public static final int sheet_bg2 = 0x7f08040f;
        public static final int sheet_bg_night = 0x7f080410;
        public static final int item_sheet_selector = 0x7f0802b3;
        public static final int item_sheet_selector_night = 0x7f0802b4;

        public static final int common_item_pressed = 0x7f08013f;

        /**
         * check_box_selector lies between the checked and uncheck values.
         */
        public static final int check_box_checked = 0x7f080122;
        public static final int check_box_selector = 0x7f080124;
        public static final int check_box_uncheck = 0x7f080125;

        public static final int shape_view_progress_hud = 0x7f08040b;

        /**
         * Listed out of value order: the first two entries have higher values than the rest of
         * this group.
         */
        public static final int notification_template_icon_bg = 0x7f080382;
        public static final int notification_tile_bg = 0x7f080384;
        public static final int notification_action_background = 0x7f08037a;
        public static final int notification_bg = 0x7f08037b;
        public static final int notification_bg_low = 0x7f08037c;
        public static final int notification_bg_low_normal = 0x7f08037d;
        public static final int notification_bg_low_pressed = 0x7f08037e;
        public static final int notification_bg_normal = 0x7f08037f;
        public static final int notification_bg_normal_pressed = 0x7f080380;
        public static final int notification_icon_background = 0x7f080381;
        public static final int notification_template_icon_low_bg = 0x7f080383;
        public static final int notify_panel_notification_icon_bg = 0x7f080386;

        /**
         * Values rise by one from 01 to 09, so submarine_01 + (n - 1) equals the nth entry for n
         * from 1 to 9.
         */
        public static final int submarine_01 = 0x7f080421;
        public static final int submarine_02 = 0x7f080422;
        public static final int submarine_03 = 0x7f080423;
        public static final int submarine_04 = 0x7f080424;
        public static final int submarine_05 = 0x7f080425;
        public static final int submarine_06 = 0x7f080426;
        public static final int submarine_07 = 0x7f080427;
        public static final int submarine_08 = 0x7f080428;
        public static final int submarine_09 = 0x7f080429;


        public static final int podcast_comment_message = 0x7f0803b4;
        /**
         * podcast_create_messge keeps that spelling; any reference must use the exact name.
         */
        public static final int podcast_create_messge = 0x7f0803b5;
    }


    /**
     * String constants, also grouped by name rather than by value.
     */
    static public final class StringRes {
        public static final int activity_transfer_title = 0x7f0e0028;

        public static final int alert_dlg_default_title = 0x7f0e0032;

        //录音权限弹窗
        public static final int permission_grant_audio_prompt = 0x7f0e0284;
        public static final int permission_grant_confirm = 0x7f0e0285;

        /**
         * age_mons, age_mon and age_year are separate entries; age_year is the value after
         * age_mons.
         */
        public static final int age_mons = 0x7f0e002c;
        public static final int confirm = 0x7f0e00e3;
        public static final int cancel = 0x7f0e006e;
        public static final int age_year = 0x7f0e002d;
        public static final int age_mon = 0x7f0e002b;

        public static final int hours = 0x7f0e0178;
        public static final int mins_unit = 0x7f0e01c1;
        public static final int default_personal_sign = 0x7f0e0100;

        public static final int im_group_invite = 0x7f0e0186;
        public static final int group_notification = 0x7f0e0159;

        public static final int invite_msg_title = 0x7f0e019e;

        public static final int product_share_title = 0x7f0e02b8;
        public static final int program_share_title = 0x7f0e02b9;
        public static final int podcast_comment_name = 0x7f0e029b;
        public static final int album_share_title = 0x7f0e002f;

        public static final int official_course_title = 0x7f0e0260;
        public static final int class_course_title = 0x7f0e0090;

        /**
         * Names starting chet_message keep that spelling and share a value range with the
         * chat_message entries.
         */
        public static final int chet_message_palfish_link = 0x7f0e0083;
        public static final int chat_message_shell_red_pager = 0x7f0e0079;
        public static final int chat_message_shell_red_pager_notice = 0x7f0e007a;
        public static final int chat_message_check_in_prompt = 0x7f0e0075;
        public static final int chat_message_check_in_red_paper = 0x7f0e0076;
        public static final int chat_message_prepare_finish_prompt = 0x7f0e0078;
        public static final int chat_message_talent_show = 0x7f0e007b;
        public static final int chat_message_picture_prompt = 0x7f0e0077;
        public static final int chat_message_voice_prompt = 0x7f0e007c;
        public static final int moments_message_default_content = 0x7f0e01ca;
        public static final int moments_message_title = 0x7f0e01cb;
        public static final int chet_message_note_share = 0x7f0e0082;
        public static final int chet_message_podcast_share = 0x7f0e0084;
        public static final int chet_message_direct_broadcasting_share = 0x7f0e0081;
        public static final int chet_message_share_teacher = 0x7f0e0085;
        public static final int chet_message_course_share = 0x7f0e0080;
        public static final int status_bar_notification_info_overflow = 0x7f0e03af;
        /**
         * The six pull-to-refresh labels have consecutive values, bottom variants first.
         */
        public static final int pull_to_refresh_from_bottom_pull_label = 0x7f0e02bb;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f0e02bc;
        public static final int pull_to_refresh_from_bottom_release_label = 0x7f0e02bd;
        public static final int pull_to_refresh_pull_label = 0x7f0e02be;
        public static final int pull_to_refresh_refreshing_label = 0x7f0e02bf;
        public static final int pull_to_refresh_release_label = 0x7f0e02c0;
    }
}
