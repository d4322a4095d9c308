/*
 * Mirrors resource ids from the module's R class into nested holders grouped by resource type:
 * view ids, strings, dimensions, colors, drawables, layouts, animations, styles and styleable
 * attributes. Each field takes its value from the R field of the same name and type, so it equals
 * that R value at run time; nothing is added or converted. The styleable arrays are the same array
 * objects as in R, not copies, and the int entries beside them are positions in those arrays.
 * Equal names in different holders name different resources, so callers pick the holder by
 * resource type.
 */
package cn.cydevex.resource;

/**
 * Useful version of {@code R} for Android Libs.
 */
public final class R2 {
    /**
     * Values are view ids from R.id, the kind passed to findViewById or compared with
     * View.getId(); a lookup returns null when the searched view tree has no view carrying that
     * id.
     */
    public static final class Id{
        public static final int vgNavbarTitle = R.id.vgNavbarTitle;
        public static final int bnNavbarLeft = R.id.bnNavbarLeft;
        public static final int bnNavbarRight = R.id.bnNavbarRight;
        /**
         * Short names such as title, text, icon and time are still one id each: every layout that
         * declares an id of that name shares this single int, so findViewById on a parent returns
         * whichever matching descendant its search reaches first.
         */
        public static final int title = R.id.title;
        public static final int line1 = R.id.line1;
        public static final int line3 = R.id.line3;
        public static final int info = R.id.info;
        public static final int icon = R.id.icon;
        public static final int text = R.id.text;
        public static final int text2 = R.id.text2;
        public static final int time = R.id.time;
        public static final int chronometer = R.id.chronometer;
        public static final int right_icon = R.id.right_icon;
        public static final int right_side = R.id.right_side;
        public static final int normal = R.id.normal;
        public static final int icon_group = R.id.icon_group;
        public static final int notification_main_column = R.id.notification_main_column;
        public static final int notification_main_column_container = R.id.notification_main_column_container;

        /**
         * item_touch_helper_previous_elevation is a view id; the Dimen entries sharing its prefix
         * are dimension ids with their own values and are not interchangeable with it.
         */
        public static final int item_touch_helper_previous_elevation = R.id.item_touch_helper_previous_elevation;
        public static final int action_container = R.id.action_container;
        public static final int action_divider = R.id.action_divider;
        public static final int action_image = R.id.action_image;
        public static final int action_text = R.id.action_text;
        public static final int actions = R.id.actions;
        public static final int notification_background = R.id.notification_background;

        /**
         * The pull_to_refresh ids sit beside the pull_to_refresh strings, the pull_to_refresh
         * layouts and the PullToRefresh styleable entries further down; each of those comes from
         * its own R class, so names that line up across holders still hold different ints.
         */
        public static final int pull_to_refresh_image = R.id.pull_to_refresh_image;
        public static final int pull_to_refresh_progress = R.id.pull_to_refresh_progress;
        public static final int pull_to_refresh_sub_text = R.id.pull_to_refresh_sub_text;
        public static final int pull_to_refresh_text = R.id.pull_to_refresh_text;

        public static final int textNetSetting = R.id.textNetSetting;
        public static final int textErrMsg = R.id.textErrMsg;
        /**
         * view_alert_dlg also exists in Layout2; this one is the R.id value, so passing it to
         * LayoutInflater.inflate in place of Layout2.view_alert_dlg names the wrong resource type
         * and does not load that layout.
         */
        public static final int view_alert_dlg = R.id.view_alert_dlg;
        public static final int alertDlgFrame = R.id.alertDlgFrame;
        public static final int alertDlgRoot = R.id.alertDlgRoot;
        public static final int gridview = R.id.gridview;
        public static final int view_progress_hub = R.id.view_progress_hub;
        public static final int viewProgressHub = R.id.viewProgressHub;
        public static final int layoutRoot = R.id.layoutRoot;
        public static final int imvTitleIcon = R.id.imvTitleIcon;
        public static final int vgTitle = R.id.vgTitle;
        public static final int textMessage = R.id.textMessage;
        public static final int dividerLine = R.id.dividerLine;
        public static final int vgActionContainer = R.id.vgActionContainer;
        public static final int vTitleDivider = R.id.vTitleDivider;
        public static final int viewButtonDivider = R.id.viewButtonDivider;
        public static final int bnCancel = R.id.bnCancel;
        public static final int bnConfirm = R.id.bnConfirm;
        /**
         * Same split as view_alert_dlg: Layout2.view_input_alert_dlg is the layout to inflate,
         * while this field only identifies a view inside an already built view tree.
         */
        public static final int view_input_alert_dlg = R.id.view_input_alert_dlg;
        public static final int etInput = R.id.etInput;
        public static final int viewTipsDlg = R.id.viewTipsDlg;
        public static final int tvMessage = R.id.tvMessage;
        public static final int viewActionSheet = R.id.viewActionSheet;
        public static final int dlgFrame = R.id.dlgFrame;
        public static final int tvItem = R.id.tvItem;
        public static final int viewEditSheet = R.id.viewEditSheet;
        public static final int vMask =R.id.vMask;
        /**
         * checkBox is a view id, unlike the check_box_ entries in Drawable2: this one finds a
         * view, those load images.
         */
        public static final int checkBox = R.id.checkBox;

        public static final int id_stickynavlayout_topview = R.id.id_stickynavlayout_topview;
        public static final int id_stickynavlayout_indicator = R.id.id_stickynavlayout_indicator;
        public static final int id_stickynavlayout_viewpager = R.id.id_stickynavlayout_viewpager;
        public static final int id_stickynavlayout_innerscrollview = R.id.id_stickynavlayout_innerscrollview;
        public static final int imageProgress = R.id.imageProgress;

        /**
         * tvTitle here and title or vgTitle above are three separate ids; a lookup must use the
         * name the inflated layout actually declares.
         */
        public static final int tvTitle = R.id.tvTitle;
        public static final int rootView = R.id.rootView;
        public static final int fl_inner = R.id.fl_inner;
        public static final int ivIcon = R.id.ivIcon;
        public static final int textProgress = R.id.textProgress;
    }


    /**
     * Inside R2 this nested class shadows java.lang.String, so any code written in R2 itself would
     * have to spell java.lang.String in full; code outside reaches it as R2.String.
     */
    public static final class String{
        /**
         * Values are string resource ids, not text: setText(int) or Context.getString resolves
         * them, while String.valueOf(R2.String.cancel) only yields the id's digits.
         */
        public static final int cancel = R.string.cancel;
        public static final int confirm = R.string.confirm;
        public static final int permission_grant_confirm = R.string.permission_grant_confirm;

        /**
         * The six labels come in two triples of pull, release and refreshing, one without and one
         * with from_bottom in the name; each is its own resource and nothing here chooses between
         * them.
         */
        public static final int pull_to_refresh_pull_label = R.string.pull_to_refresh_pull_label;
        public static final int pull_to_refresh_release_label = R.string.pull_to_refresh_release_label;
        public static final int pull_to_refresh_refreshing_label = R.string.pull_to_refresh_refreshing_label;
        public static final int pull_to_refresh_from_bottom_pull_label = R.string.pull_to_refresh_from_bottom_pull_label;
        public static final int pull_to_refresh_from_bottom_release_label = R.string.pull_to_refresh_from_bottom_release_label;
        public static final int pull_to_refresh_from_bottom_refreshing_label = R.string.pull_to_refresh_from_bottom_refreshing_label;

        public static final int permission_grant_audio_prompt = R.string.permission_grant_audio_prompt;

        public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
        /**
         * hours and mins_unit are plain string ids; whether their text takes format arguments
         * depends on the resource itself, which the int does not reveal.
         */
        public static final int hours = R.string.hours;
        public static final int mins_unit = R.string.mins_unit;
        public static final int default_personal_sign = R.string.default_personal_sign;
        public static final int alert_dlg_default_title = R.string.alert_dlg_default_title;

        /**
         * age_mon and age_mons are two distinct resources; nothing in this class selects one by
         * count, so that choice stays with the caller.
         */
        public static final int age_mon = R.string.age_mon;
        public static final int age_mons = R.string.age_mons;
        public static final int age_year = R.string.age_year;
    }

    /**
     * Each value is a dimension resource id. Resolve it with ResourceUtils.getDimension or
     * Resources to get pixels, since the raw int is not a size.
     */
    public static final class Dimen{
        /**
         * The digits in names like text_size_14 are part of the name only; the size comes from the
         * dimen resource for the current configuration, and getDimension scales dp and sp values
         * by the display metrics, so if text_size_14 holds 14sp and the scaled density is 3 it
         * comes back as 42 pixels.
         */
        public static final int text_size_14 = R.dimen.text_size_14;
        public static final int text_size_15 = R.dimen.text_size_15;
        public static final int text_size_16 = R.dimen.text_size_16;
        public static final int text_size_17 = R.dimen.text_size_17;
        public static final int text_size_20 = R.dimen.text_size_20;

        /**
         * ResourceUtils.getDimension returns 0 for a null context, which cannot be told apart from
         * a dimension that really is zero.
         */
        public static final int space_1 = R.dimen.space_1;
        public static final int space_2 = R.dimen.space_2;
        public static final int space_4 = R.dimen.space_4;
        public static final int space_5 = R.dimen.space_5;
        public static final int space_6 = R.dimen.space_6;
        public static final int space_10 = R.dimen.space_10;
        public static final int space_15 = R.dimen.space_15;
        public static final int space_20 = R.dimen.space_20;
        public static final int space_23 = R.dimen.space_23;

        /**
         * getDimension returns a float, and casting it to int truncates, so 10.5 pixels becomes
         * 10, while Resources.getDimensionPixelSize rounds the same value to 11.
         */
        public static final int space_35 = R.dimen.space_35;
        public static final int space_46 = R.dimen.space_46;
        public static final int space_48 = R.dimen.space_48;
        public static final int space_60 = R.dimen.space_60;
        public static final int space_178 = R.dimen.space_178;
        public static final int space_240 = R.dimen.space_240;
        public static final int space_300 = R.dimen.space_300;



        public static final int notification_large_icon_width = R.dimen.notification_large_icon_width;
        public static final int notification_large_icon_height = R.dimen.notification_large_icon_height;
        public static final int notification_big_circle_margin = R.dimen.notification_big_circle_margin;
        public static final int notification_small_icon_background_padding = R.dimen.notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large = R.dimen.notification_small_icon_size_as_large;
        public static final int notification_right_icon_size = R.dimen.notification_right_icon_size;
        public static final int notification_subtext_size = R.dimen.notification_subtext_size;
        public static final int notification_top_pad = R.dimen.notification_top_pad;
        public static final int notification_top_pad_large_text = R.dimen.notification_top_pad_large_text;

        public static final int item_touch_helper_max_drag_scroll_per_frame = R.dimen.item_touch_helper_max_drag_scroll_per_frame;
        public static final int item_touch_helper_swipe_escape_velocity = R.dimen.item_touch_helper_swipe_escape_velocity;
        public static final int item_touch_helper_swipe_escape_max_velocity = R.dimen.item_touch_helper_swipe_escape_max_velocity;

        public static final int notification_action_icon_size = R.dimen.notification_action_icon_size;
        public static final int notification_action_text_size = R.dimen.notification_action_text_size;
        public static final int notification_media_narrow_margin = R.dimen.notification_media_narrow_margin;
        public static final int notification_main_column_padding_top = R.dimen.notification_main_column_padding_top;
        public static final int notification_right_side_padding_top = R.dimen.notification_right_side_padding_top;
        public static final int notification_content_margin_start = R.dimen.notification_content_margin_start;

        public static final int header_footer_left_right_padding = R.dimen.header_footer_left_right_padding;
        public static final int header_footer_top_bottom_padding = R.dimen.header_footer_top_bottom_padding;

        public static final int waiting_dlg_text_size = R.dimen.waiting_dlg_text_size;

        /**
         * space_1px is listed apart from the other space_ entries; like every other field it is
         * only an id, and its pixel value comes from resolving it.
         */
        public static final int space_1px = R.dimen.space_1px;

        public static final int indicator_corner_radius = R.dimen.indicator_corner_radius;
        public static final int indicator_internal_padding = R.dimen.indicator_internal_padding;
        public static final int indicator_right_padding = R.dimen.indicator_right_padding;

        /**
         * The height_ entries are separate from the space_ entries even where the digits match,
         * such as space_48 and height_48, and the two may resolve to different sizes.
         */
        public static final int height_1 = R.dimen.height_1;
        public static final int height_35 = R.dimen.height_35;
        public static final int height_48 = R.dimen.height_48;
        public static final int height_54 = R.dimen.height_54;

    }

    /**
     * Each value is a color resource id, not an ARGB color. Pass it through
     * ResourceUtils.getColor before handing it to anything that expects a color int.
     */
    public static final class Color2 {
        /**
         * ResourceUtils.getColor returns 0 for a null context, and 0 as ARGB is fully transparent
         * black, so a failed lookup and a real transparent color look the same to the caller.
         */
        public static final int black = R.color.black;
        public static final int black_8 = R.color.black_8;
        public static final int white = R.color.white;
        public static final int white_60 = R.color.white_60;

        public static final int bg_33 = R.color.bg_33;
        public static final int bg_black_alpha_20 = R.color.bg_black_alpha_20;
        public static final int bg_navbar = R.color.bg_navbar;

        public static final int notification_action_color_filter = R.color.notification_action_color_filter;
        public static final int notification_icon_bg_color = R.color.notification_icon_bg_color;
        /**
         * white_60 and white_alpha_60 are two fields over two R entries; sharing digits does not
         * make them the same color.
         */
        public static final int white_alpha_60 = R.color.white_alpha_60;
        public static final int secondary_text_default_material_light = R.color.secondary_text_default_material_light;
        public static final int ripple_material_light = R.color.ripple_material_light;

        public static final int main_green = R.color.main_green;
        public static final int divide_line_day = R.color.divide_line_day;
        /**
         * Night variants such as bg_item_press_night are separate ids; nothing in this class swaps
         * a day entry for its night one, so the caller picks which field to resolve.
         */
        public static final int bg_item_press_night = R.color.bg_item_press_night;
        public static final int black_30 = R.color.black_30;
        public static final int bg_navbar_divider = R.color.bg_navbar_divider;

        /**
         * black_1 and black_01, like black_2 and black_02, are distinct fields backed by distinct
         * R entries, so the leading zero is significant.
         */
        public static final int black_1 = R.color.black_1;
        public static final int black_2 = R.color.black_2;
        public static final int black_3 = R.color.black_3;
        public static final int black_5 = R.color.black_5;

        /**
         * Once resolved, each of these is a packed ARGB int whose alpha sits in the top byte; for
         * example 0x80000000 has alpha 0x80, 128 of 255, whatever digits the field's name carries.
         */
        public static final int black_7 = R.color.black_7;
        public static final int black_10 = R.color.black_10;
        public static final int black_20 = R.color.black_20;
        public static final int black_40 = R.color.black_40;
        public static final int black_50 = R.color.black_50;
        public static final int black_60 = R.color.black_60;
        public static final int black_70 = R.color.black_70;
        public static final int black_80 = R.color.black_80;
        public static final int black_90 = R.color.black_90;
        public static final int black_00 = R.color.black_00;
        public static final int black_01 = R.color.black_01;
        public static final int black_02 = R.color.black_02;

        /**
         * The white_ fields are declared out of numeric order, 20, 80, 40, 30, 26 and 50; the
         * order has no effect, since each field is read by name.
         */
        public static final int white_20 = R.color.white_20;
        public static final int white_80 = R.color.white_80;
        public static final int white_40 = R.color.white_40;
        public static final int white_30 = R.color.white_30;
        public static final int white_26 = R.color.white_26;
        public static final int white_50 = R.color.white_50;

        public static final int dark_50 = R.color.dark_50;
        public static final int gray_80 = R.color.gray_80;
        public static final int white_pressed = R.color.white_pressed;
    }

    public static final class Drawable2 {
        public static final int dialog_bg = R.drawable.dialog_bg;
        public static final int dlg_item_normal = R.drawable.dlg_item_normal;

        public static final int notification_icon_background = R.drawable.notification_icon_background;
        public static final int notification_template_icon_bg = R.drawable.notification_template_icon_bg;
        public static final int notification_template_icon_low_bg = R.drawable.notification_template_icon_low_bg;
        public static final int notification_tile_bg = R.drawable.notification_tile_bg;
        public static final int notify_panel_notification_icon_bg = R.drawable.notify_panel_notification_icon_bg;

        /**
         * check_box_checked and check_box_uncheck are separate from check_box_selector further
         * down; loading one of these ids gives only that drawable.
         */
        public static final int check_box_checked = R.drawable.check_box_checked;
        public static final int check_box_uncheck = R.drawable.check_box_uncheck;
        public static final int notification_bg = R.drawable.notification_bg;
        public static final int notification_bg_low = R.drawable.notification_bg_low;
        public static final int notification_bg_low_normal = R.drawable.notification_bg_low_normal;
        public static final int notification_bg_low_pressed = R.drawable.notification_bg_low_pressed;
        public static final int notification_bg_normal = R.drawable.notification_bg_normal;
        public static final int notification_bg_normal_pressed = R.drawable.notification_bg_normal_pressed;
        public static final int notification_action_background = R.drawable.notification_action_background;
        public static final int et_bg_normal = R.drawable.et_bg_normal;
        public static final int et_bg_pressed = R.drawable.et_bg_pressed;
        public static final int et_bg_blue_selector = R.drawable.et_bg_blue_selector;

        public static final int default_ptr_rotate = R.drawable.default_ptr_rotate;
        public static final int default_ptr_flip = R.drawable.default_ptr_flip;

        public static final int common_item_pressed = R.drawable.common_item_pressed;

        public static final int dlg_item_bg_left = R.drawable.dlg_item_bg_left;
        /**
         * dlg_item_bg_left_ and dlg_item_bg_right_, with the trailing underscore, are fields
         * distinct from dlg_item_bg_left and dlg_item_bg_right and refer to distinct R entries.
         */
        public static final int dlg_item_bg_left_ = R.drawable.dlg_item_bg_left_;
        public static final int dlg_item_bg_left_pressed = R.drawable.dlg_item_bg_left_pressed;
        public static final int dlg_item_bg_right = R.drawable.dlg_item_bg_right;
        public static final int dlg_item_bg_right_ = R.drawable.dlg_item_bg_right_;
        public static final int dlg_item_bg_right_pressed = R.drawable.dlg_item_bg_right_pressed;

        public static final int indicator_arrow = R.drawable.indicator_arrow;
        public static final int indicator_bg_bottom = R.drawable.indicator_bg_bottom;
        public static final int indicator_bg_top = R.drawable.indicator_bg_top;

        /**
         * Resources.getDrawable returns a new Drawable on each call, but instances loaded from the
         * same id share their constant state, so call mutate() before changing one if the others
         * must stay as they are.
         */
        public static final int pic_default = R.drawable.pic_default;
        public static final int pic_default_blur = R.drawable.pic_default_blur;
        public static final int load_fail = R.drawable.load_fail;
        public static final int loading = R.drawable.loading;
        public static final int default_avatar = R.drawable.default_avatar;

        public static final int sheet_bg = R.drawable.sheet_bg;
        /**
         * sheet_bg, sheet_bg_night and sheet_bg2 are three separate resources, and no code here
         * picks among them.
         */
        public static final int sheet_bg_night = R.drawable.sheet_bg_night;
        public static final int dlg_item_click_selector = R.drawable.dlg_item_click_selector;

        public static final int item_sheet_selector = R.drawable.item_sheet_selector;
        public static final int item_sheet_selector_night = R.drawable.item_sheet_selector_night;

        /**
         * Nothing here makes the nine submarine_ ids consecutive ints, so step through them by
         * listing the fields, not by adding an offset to submarine_01.
         */
        public static final int submarine_01 = R.drawable.submarine_01;
        public static final int submarine_02 = R.drawable.submarine_02;
        public static final int submarine_03 = R.drawable.submarine_03;
        public static final int submarine_04 = R.drawable.submarine_04;
        public static final int submarine_05 = R.drawable.submarine_05;
        public static final int submarine_06 = R.drawable.submarine_06;
        public static final int submarine_07 = R.drawable.submarine_07;
        public static final int submarine_08 = R.drawable.submarine_08;
        public static final int submarine_09 = R.drawable.submarine_09;
        public static final int sheet_bg2 = R.drawable.sheet_bg2;

        public static final int shape_view_progress_hud = R.drawable.shape_view_progress_hud;
        public static final int check_box_selector = R.drawable.check_box_selector;
    }

    /**
     * Layout resource ids, the kind LayoutInflater.inflate and Activity.setContentView take; each
     * inflation builds a fresh view tree whose view ids come from the Id holder.
     */
    public static final class Layout2 {
        public static final int just_id = R.layout.just_id;

        public static final int view_alert_dlg = R.layout.view_alert_dlg;
        public static final int view_input_alert_dlg = R.layout.view_input_alert_dlg;
        public static final int view_action_sheet = R.layout.view_action_sheet;
        public static final int view_action_sheet_item =R.layout.view_action_sheet_item;
        public static final int view_progress_hud = R.layout.view_progress_hud;
        public static final int view_tips_dlg =R.layout.view_tips_dlg;
        public static final int view_edit_sheet = R.layout.view_edit_sheet;
        public static final int view_edit_sheet_item = R.layout.view_edit_sheet_item;

        public static final int notification_template_icon_group = R.layout.notification_template_icon_group;
        public static final int notification_template_custom_big = R.layout.notification_template_custom_big;
        public static final int notification_action = R.layout.notification_action;
        public static final int notification_action_tombstone = R.layout.notification_action_tombstone;
        public static final int notification_template_part_chronometer = R.layout.notification_template_part_chronometer;
        public static final int notification_template_part_time = R.layout.notification_template_part_time;

        public static final int pull_to_refresh_header_vertical = R.layout.pull_to_refresh_header_vertical;
        public static final int pull_to_refresh_header_horizontal = R.layout.pull_to_refresh_header_horizontal;

        /**
         * view_load_fail is a layout id and Drawable2.load_fail a drawable id; the shared stem
         * does not make either usable in place of the other.
         */
        public static final int view_load_fail = R.layout.view_load_fail;
    }


    /**
     * Animation resource ids; Activity.overridePendingTransition takes an enter and an exit id, as
     * in overridePendingTransition(R2.Anim.slide_in_from_bottom, R2.Anim.anim_stay_300), and 0 in
     * either slot means no animation for that side.
     */
    public static final class Anim {
        /**
         * The digits in anim_stay_50, anim_stay_300 and anim_stay_500 are part of the names only;
         * any duration lives in the animation resource itself.
         */
        public static final int anim_stay_50 = R.anim.anim_stay_50;
        public static final int anim_stay_300 = R.anim.anim_stay_300;
        public static final int anim_stay_500 = R.anim.anim_stay_500;
        public static final int anim_left_in = R.anim.anim_left_in;
        public static final int anim_left_out = R.anim.anim_left_out;

        public static final int anim_right_in = R.anim.anim_right_in;
        public static final int anim_right_out = R.anim.anim_right_out;
        public static final int base_slide_right_out = R.anim.base_slide_right_out;

        public static final int anim_top_in = R.anim.anim_top_in;
        public static final int anim_top_out = R.anim.anim_top_out;

        public static final int menu_show = R.anim.menu_show;
        public static final int menu_hide = R.anim.menu_hide;

        public static final int slide_in_from_bottom = R.anim.slide_in_from_bottom;
        public static final int slide_out_to_bottom = R.anim.slide_out_to_bottom;
        public static final int slide_in_from_top = R.anim.slide_in_from_top;
        public static final int slide_out_to_top = R.anim.slide_out_to_top;
    }


    /**
     * Style ids; a theme takes effect through setTheme or a Dialog's theme argument, and setTheme
     * has to run before the view hierarchy is created, since views read theme attributes when they
     * are inflated.
     */
    public static final class Style {
        public static final int ThemeHoloLightDialog = R.style.ThemeHoloLightDialog;

        public static final int Widget_GifMoviewView = R.style.Widget_GifMoviewView;

        /**
         * themeRightToLeftActivity and ActivityAnimationRightToLeft are distinct style ids, as are
         * the TopToBottom pair; applying one does not apply the other unless the style resource
         * itself refers to it.
         */
        public static final int themeRightToLeftActivity = R.style.themeRightToLeftActivity;
        public static final int themeTopBottomActivity = R.style.themeTopBottomActivity;

        public static final int ActivityAnimationRightToLeft = R.style.ActivityAnimationRightToLeft;
        public static final int ActivityAnimationTopToBottom = R.style.ActivityAnimationTopToBottom;
        public static final int AppTheme = R.style.AppTheme;
    }

    /**
     * Each int[] is the attribute array handed to obtainStyledAttributes, and each int beside it
     * is a position in that array for the TypedArray getters; for example
     * obtainStyledAttributes(attrs, R2.Styleable.RecyclerView) followed by
     * getInt(R2.Styleable.RecyclerView_spanCount, 1) reads spanCount, or 1 when the attribute is
     * absent.
     */
    public static final class Styleable {
        /**
         * An index only has meaning with its own array: using FlowLayout_line_limit on a
         * TypedArray obtained with the PictureView array reads whatever attribute sits at that
         * position in the other array.
         */
        public static final int RecyclerView_android_orientation = R.styleable.RecyclerView_android_orientation;
        public static final int RecyclerView_android_descendantFocusability = R.styleable.RecyclerView_android_descendantFocusability;
        public static final int RecyclerView_layoutManager = R.styleable.RecyclerView_layoutManager;
        public static final int RecyclerView_reverseLayout = R.styleable.RecyclerView_reverseLayout;
        public static final int RecyclerView_spanCount = R.styleable.RecyclerView_spanCount;
        public static final int RecyclerView_stackFromEnd = R.styleable.RecyclerView_stackFromEnd;
        /**
         * This field refers to the same array object as R.styleable.RecyclerView; Java copies only
         * the reference, so writing into either array changes both.
         */
        public static final int[] RecyclerView = R.styleable.RecyclerView;

        public static final int CornerFrameLayout_corner_size = R.styleable.CornerFrameLayout_corner_size;
        public static final int CornerFrameLayout_enable_software_accelerate = R.styleable.CornerFrameLayout_enable_software_accelerate;
        public static final int[] CornerFrameLayout = R.styleable.CornerFrameLayout;

        public static final int FixedWHRatio_ratio = R.styleable.FixedWHRatio_ratio;
        public static final int[] FixedWHRatio = R.styleable.FixedWHRatio;

        /**
         * FlowLayout_line_limit and FlowLayout_show_load_more both index the FlowLayout array, so
         * one TypedArray obtained with it serves both reads.
         */
        public static final int FlowLayout_line_limit = R.styleable.FlowLayout_line_limit;
        public static final int FlowLayout_show_load_more = R.styleable.FlowLayout_show_load_more;
        public static final int[] FlowLayout = R.styleable.FlowLayout;

        public static final int PictureView_square = R.styleable.PictureView_square;
        public static final int[] PictureView = R.styleable.PictureView;

        /**
         * Nothing here ensures the order of these declarations matches the order of entries in the
         * PullToRefresh array, so read each attribute through its named index rather than by
         * counting fields.
         */
        public static final int PullToRefresh_ptrAdapterViewBackground = R.styleable.PullToRefresh_ptrAdapterViewBackground;
        public static final int PullToRefresh_ptrAnimationStyle = R.styleable.PullToRefresh_ptrAnimationStyle;
        public static final int PullToRefresh_ptrDrawable = R.styleable.PullToRefresh_ptrDrawable;
        public static final int PullToRefresh_ptrDrawableBottom = R.styleable.PullToRefresh_ptrDrawableBottom;
        public static final int PullToRefresh_ptrDrawableEnd = R.styleable.PullToRefresh_ptrDrawableEnd;
        public static final int PullToRefresh_ptrDrawableStart = R.styleable.PullToRefresh_ptrDrawableStart;
        public static final int PullToRefresh_ptrDrawableTop = R.styleable.PullToRefresh_ptrDrawableTop;
        public static final int PullToRefresh_ptrHeaderBackground = R.styleable.PullToRefresh_ptrHeaderBackground;
        public static final int PullToRefresh_ptrHeaderSubTextColor = R.styleable.PullToRefresh_ptrHeaderSubTextColor;
        public static final int PullToRefresh_ptrHeaderTextAppearance = R.styleable.PullToRefresh_ptrHeaderTextAppearance;
        public static final int PullToRefresh_ptrHeaderTextColor = R.styleable.PullToRefresh_ptrHeaderTextColor;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = R.styleable.PullToRefresh_ptrListViewExtrasEnabled;
        public static final int PullToRefresh_ptrMode = R.styleable.PullToRefresh_ptrMode;
        public static final int PullToRefresh_ptrOverScroll = R.styleable.PullToRefresh_ptrOverScroll;
        public static final int PullToRefresh_ptrRefreshableViewBackground = R.styleable.PullToRefresh_ptrRefreshableViewBackground;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = R.styleable.PullToRefresh_ptrRotateDrawableWhilePulling;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = R.styleable.PullToRefresh_ptrScrollingWhileRefreshingEnabled;
        public static final int PullToRefresh_ptrShowIndicator = R.styleable.PullToRefresh_ptrShowIndicator;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = R.styleable.PullToRefresh_ptrSubHeaderTextAppearance;
        /**
         * The TypedArray obtained with this array should be recycled once all reads are done, and
         * must not be used after recycle(), since it returns to a shared pool.
         */
        public static final int[] PullToRefresh = R.styleable.PullToRefresh;
    }
}
