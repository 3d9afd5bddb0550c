/*
 * Holds a fixed table of named integer identifiers, grouped in the nested Ids class and read by
 * other code through qualified names such as AppResources.Ids.editSms. Every value shares the high
 * half 0x7f09 and the low half counts up by one from 0x0000 to 0x0101, one step per line, in the
 * same order as the names. There is no shared mutable state and no required call order. Every
 * entry is a compile-time constant, so reading it costs nothing at run time and needs no setup.
 */
package com.belletor.android.speaksms;

/**
 * Declared final and holding only static members, so callers never create or subclass it. Its only
 * role is to scope the nested Ids class under one outer name. Nothing here runs at class load
 * beyond assigning constant values, so touching the class has no side effects.
 */
public final class AppResources {
    /**
     * A static nested class, so callers reach the identifiers without any AppResources instance.
     * Each field is a static final int with a literal value, which Java treats as a compile-time
     * constant. The compiler copies that value into every class that refers to it. So if a value
     * here changes, every class that reads it must be recompiled, or it will keep the old number.
     */
    public static final class Ids {
        /**
         * The first entry takes the base value 0x7f090000. Each later line adds one, so the last
         * entry, wrap_content, is 0x7f090000 + 257 = 0x7f090101, which gives 258 distinct values.
         * Because the values never repeat, any two names can share one switch statement as
         * separate case labels without a duplicate-label compile error.
         */
        public static final int ALT = 0x7f090000;
        public static final int CTRL = 0x7f090001;
        public static final int FUNCTION = 0x7f090002;
        public static final int META = 0x7f090003;
        public static final int SHIFT = 0x7f090004;
        public static final int SYM = 0x7f090005;
        /**
         * Names sort by character code, so every uppercase-initial name, from ALT through this
         * one, comes before the lowercase block. SmsReplyPanel follows SYM because 'Y' (0x59) is
         * lower than 'm' (0x6D). Putting a new name in sorted order means giving it the next
         * number and renumbering every entry below it.
         */
        public static final int SmsReplyPanel = 0x7f090006;
        /**
         * The missing space after the equals sign here, and on several other lines, does not
         * change the value. The number still follows the run, since 0x7f090007 is the base plus
         * seven.
         */
        public static final int aboutCopyright =0x7f090007;
        public static final int aboutDescr =0x7f090008;
        public static final int aboutIcon = 0x7f090009;
        public static final int aboutVersion =0x7f09000a;
        /**
         * action0 and the action_... names below are separate entries from actionDelete through
         * actionNarrate. Each has its own value, even where the names look related. Code that
         * tests for one of these IDs must compare against the exact constant, not a prefix of its
         * name.
         */
        public static final int action0 = 0x7f09000b;
        public static final int actionDelete = 0x7f09000c;
        public static final int actionDeleteThread = 0x7f09000d;
        public static final int actionEmailConvo = 0x7f09000e;
        public static final int actionEmailMsg = 0x7f09000f;
        public static final int actionNarrate = 0x7f090010;
        /**
         * The action_bar group runs in unbroken order from 0x7f090011 to 0x7f090017. Code that
         * checks a range of values, rather than single names, would depend on that order staying
         * the same. Such a check would silently break if a new name were placed inside the group.
         */
        public static final int action_bar = 0x7f090011;
        public static final int action_bar_activity_content = 0x7f090012;
        public static final int action_bar_container = 0x7f090013;
        public static final int action_bar_root = 0x7f090014;
        public static final int action_bar_spinner = 0x7f090015;
        public static final int action_bar_subtitle = 0x7f090016;
        public static final int action_bar_title = 0x7f090017;
        public static final int action_container = 0x7f090018;
        public static final int action_context_bar = 0x7f090019;
        public static final int action_divider = 0x7f09001a;
        public static final int action_image = 0x7f09001b;
        public static final int action_menu_divider = 0x7f09001c;
        public static final int action_menu_presenter = 0x7f09001d;
        public static final int action_mode_bar = 0x7f09001e;
        public static final int action_mode_bar_stub = 0x7f09001f;
        public static final int action_mode_close_button = 0x7f090020;
        public static final int action_text = 0x7f090021;
        public static final int actions = 0x7f090022;
        public static final int activity_chooser_view_content = 0x7f090023;
        /**
         * adView sits between activity_chooser_view_content and add only because the names sort in
         * that order. Its position says nothing about what it refers to. Its value follows the run
         * at 0x7f090024.
         */
        public static final int adView = 0x7f090024;
        public static final int add = 0x7f090025;
        public static final int adjust_height = 0x7f090026;
        public static final int adjust_width = 0x7f090027;
        public static final int alertTitle = 0x7f090028;
        public static final int all = 0x7f090029;
        public static final int always = 0x7f09002a;
        public static final int async = 0x7f09002b;
        public static final int auto = 0x7f09002c;
        public static final int beginning = 0x7f09002d;
        public static final int blocking = 0x7f09002e;
        public static final int bottom = 0x7f09002f;
        public static final int browser_actions_header_text = 0x7f090030;
        public static final int browser_actions_menu_item_icon = 0x7f090031;
        public static final int browser_actions_menu_item_text = 0x7f090032;
        public static final int browser_actions_menu_items = 0x7f090033;
        public static final int browser_actions_menu_view = 0x7f090034;
        /**
         * btnCaptureSpeech, btnDismissSms and btnSendSms take three numbers in a row, 0x35 to
         * 0x37. Any handler that tells them apart by value needs all three constants, since no
         * single value covers the group.
         */
        public static final int btnCaptureSpeech = 0x7f090035;
        public static final int btnDismissSms = 0x7f090036;
        public static final int btnSendSms = 0x7f090037;
        public static final int buttonPanel = 0x7f090038;
        public static final int cancel_action = 0x7f090039;
        public static final int center = 0x7f09003a;
        public static final int center_horizontal = 0x7f09003b;
        public static final int center_vertical = 0x7f09003c;
        public static final int characterCount = 0x7f09003d;
        public static final int checkbox = 0x7f09003e;
        public static final int chronometer = 0x7f09003f;
        public static final int clip_horizontal = 0x7f090040;
        public static final int clip_vertical = 0x7f090041;
        public static final int collapseActionView = 0x7f090042;
        public static final int container = 0x7f090043;
        public static final int content = 0x7f090044;
        public static final int contentPanel = 0x7f090045;
        public static final int coordinator = 0x7f090046;
        public static final int custom = 0x7f090047;
        public static final int customPanel = 0x7f090048;
        public static final int dark = 0x7f090049;
        public static final int decor_content_parent = 0x7f09004a;
        public static final int default_activity_button = 0x7f09004b;
        public static final int design_bottom_sheet = 0x7f09004c;
        public static final int design_menu_item_action_area = 0x7f09004d;
        public static final int design_menu_item_action_area_stub = 0x7f09004e;
        public static final int design_menu_item_text = 0x7f09004f;
        public static final int design_navigation_view = 0x7f090050;
        public static final int disableHome = 0x7f090051;
        /**
         * editSms (0x7f090052) and edit_query (0x7f090053) differ by one character and one number.
         * Mixing them up still compiles, because both are plain ints. Only a runtime lookup with
         * the wrong ID would show the mistake.
         */
        public static final int editSms = 0x7f090052;
        public static final int edit_query = 0x7f090053;
        public static final int emptyView =0x7f090054;
        public static final int end = 0x7f090055;
        public static final int end_padder = 0x7f090056;
        public static final int enterAlways = 0x7f090057;
        public static final int enterAlwaysCollapsed = 0x7f090058;
        public static final int exitUntilCollapsed = 0x7f090059;
        public static final int expand_activities_button = 0x7f09005a;
        public static final int expanded_menu = 0x7f09005b;
        public static final int fill = 0x7f09005c;
        public static final int fill_horizontal = 0x7f09005d;
        public static final int fill_vertical = 0x7f09005e;
        public static final int filled = 0x7f09005f;
        public static final int fixed = 0x7f090060;
        public static final int forever = 0x7f090061;
        public static final int ghost_view = 0x7f090062;
        public static final int group_divider = 0x7f090063;
        /**
         * The grp-prefixed entries run from grpContactPic to grpTitle, 0x64 to 0x68, and the
         * msgRow-prefixed entries further down work the same way. Each name gets its own number
         * even when the name suffixes match. For example, grpDate and msgRowDate are 0x7f090065
         * and 0x7f090097.
         */
        public static final int grpContactPic = 0x7f090064;
        public static final int grpDate = 0x7f090065;
        public static final int grpLayout = 0x7f090066;
        public static final int grpMsgCount = 0x7f090067;
        public static final int grpTitle = 0x7f090068;
        public static final int home = 0x7f090069;
        public static final int homeAsUp = 0x7f09006a;
        public static final int icon = 0x7f09006b;
        public static final int icon_group = 0x7f09006c;
        public static final int icon_only = 0x7f09006d;
        public static final int ifRoom = 0x7f09006e;
        public static final int image = 0x7f09006f;
        public static final int imgWidgetIcon = 0x7f090070;
        public static final int info = 0x7f090071;
        public static final int infoMsgCount = 0x7f090072;
        public static final int infoName = 0x7f090073;
        public static final int infoPanel = 0x7f090074;
        public static final int infoPic = 0x7f090075;
        public static final int italic = 0x7f090076;
        public static final int item_touch_helper_previous_elevation = 0x7f090077;
        public static final int labeled = 0x7f090078;
        public static final int largeLabel = 0x7f090079;
        public static final int left = 0x7f09007a;
        public static final int light = 0x7f09007b;
        public static final int line1 = 0x7f09007c;
        public static final int line3 = 0x7f09007d;
        public static final int listMode = 0x7f09007e;
        public static final int list_item = 0x7f09007f;
        public static final int masked = 0x7f090080;
        public static final int media_actions = 0x7f090081;
        /**
         * The menu-prefixed entries take ten numbers in a row, from 0x82 to 0x8b. As ints, they
         * can serve as case labels in one switch that matches a selected item's number against
         * each name.
         */
        public static final int menuAbout =0x7f090082;
        public static final int menuConvoToggle =0x7f090083;
        public static final int menuFeedback =0x7f090084;
        public static final int menuHelp = 0x7f090085;
        public static final int menuPrivacyPolicy =0x7f090086;
        public static final int menuReload = 0x7f090087;
        public static final int menuReply = 0x7f090088;
        public static final int menuSettings = 0x7f090089;
        public static final int menuSpeakerToggle =0x7f09008a;
        public static final int menuTermsConditions =0x7f09008b;
        public static final int message = 0x7f09008c;
        public static final int messageGroups = 0x7f09008d;
        public static final int messageList = 0x7f09008e;
        public static final int metaContainer = 0x7f09008f;
        public static final int middle = 0x7f090090;
        public static final int mini = 0x7f090091;
        /**
         * msgRowActionLauncher through msgRowUserPic fill 0x92 to 0x9d in a single run. The
         * Contact and User variants differ only in their middle word and value, so a swapped name
         * still compiles but points at a different number.
         */
        public static final int msgRowActionLauncher = 0x7f090092;
        public static final int msgRowBody = 0x7f090093;
        public static final int msgRowContactActionLauncher = 0x7f090094;
        public static final int msgRowContactLayout = 0x7f090095;
        public static final int msgRowContactPic = 0x7f090096;
        public static final int msgRowDate = 0x7f090097;
        public static final int msgRowIconNew =0x7f090098;
        public static final int msgRowLayout = 0x7f090099;
        public static final int msgRowTitle = 0x7f09009a;
        public static final int msgRowUserActionLauncher = 0x7f09009b;
        public static final int msgRowUserLayout = 0x7f09009c;
        public static final int msgRowUserPic = 0x7f09009d;
        /**
         * mtrl_child_content_container and mtrl_internal_children_alpha_tag are kept here under
         * their given names. Like every other entry, they add one to the count and shift the
         * values of the names that come after them.
         */
        public static final int mtrl_child_content_container = 0x7f09009e;
        public static final int mtrl_internal_children_alpha_tag = 0x7f09009f;
        public static final int multiply = 0x7f0900a0;
        public static final int navigation_header_container = 0x7f0900a1;
        public static final int never = 0x7f0900a2;
        public static final int none = 0x7f0900a3;
        public static final int normal = 0x7f0900a4;
        public static final int notification_background = 0x7f0900a5;
        public static final int notification_main_column = 0x7f0900a6;
        public static final int notification_main_column_container = 0x7f0900a7;
        public static final int outline = 0x7f0900a8;
        public static final int parallax = 0x7f0900a9;
        public static final int parentPanel = 0x7f0900aa;
        public static final int parent_matrix = 0x7f0900ab;
        public static final int pin = 0x7f0900ac;
        public static final int progress_circular = 0x7f0900ad;
        public static final int progress_horizontal = 0x7f0900ae;
        public static final int radio = 0x7f0900af;
        public static final int right = 0x7f0900b0;
        public static final int right_icon = 0x7f0900b1;
        public static final int right_side = 0x7f0900b2;
        public static final int save_image_matrix = 0x7f0900b3;
        public static final int save_non_transition_alpha = 0x7f0900b4;
        public static final int save_scale_type = 0x7f0900b5;
        public static final int screen = 0x7f0900b6;
        public static final int scroll = 0x7f0900b7;
        public static final int scrollIndicatorDown = 0x7f0900b8;
        public static final int scrollIndicatorUp = 0x7f0900b9;
        public static final int scrollView = 0x7f0900ba;
        public static final int scrollable = 0x7f0900bb;
        /**
         * The search-prefixed names run from search_badge at 0xbc to search_voice_btn at 0xc5, ten
         * values in a row with no gap.
         */
        public static final int search_badge = 0x7f0900bc;
        public static final int search_bar = 0x7f0900bd;
        public static final int search_button = 0x7f0900be;
        public static final int search_close_btn = 0x7f0900bf;
        public static final int search_edit_frame = 0x7f0900c0;
        public static final int search_go_btn = 0x7f0900c1;
        public static final int search_mag_icon = 0x7f0900c2;
        public static final int search_plate = 0x7f0900c3;
        public static final int search_src_text = 0x7f0900c4;
        public static final int search_voice_btn = 0x7f0900c5;
        public static final int select_dialog_listview = 0x7f0900c6;
        public static final int selected = 0x7f0900c7;
        public static final int shortcut = 0x7f0900c8;
        public static final int showCustom = 0x7f0900c9;
        public static final int showHome = 0x7f0900ca;
        public static final int showTitle = 0x7f0900cb;
        public static final int smallLabel = 0x7f0900cc;
        public static final int snackbar_action = 0x7f0900cd;
        public static final int snackbar_text = 0x7f0900ce;
        public static final int snap = 0x7f0900cf;
        public static final int snapMargins = 0x7f0900d0;
        public static final int spacer = 0x7f0900d1;
        public static final int split_action_bar = 0x7f0900d2;
        public static final int src_atop = 0x7f0900d3;
        public static final int src_in = 0x7f0900d4;
        public static final int src_over = 0x7f0900d5;
        public static final int standard = 0x7f0900d6;
        public static final int start = 0x7f0900d7;
        public static final int status_bar_latest_event_content = 0x7f0900d8;
        public static final int stretch = 0x7f0900d9;
        public static final int submenuarrow = 0x7f0900da;
        public static final int submit_area = 0x7f0900db;
        public static final int tabMode = 0x7f0900dc;
        /**
         * The tag_ and transition_ names are ordinary int constants like the rest. If they are
         * used as keys for attached data, each key stays unique within this table because no two
         * values here are the same.
         */
        public static final int tag_transition_group = 0x7f0900dd;
        public static final int tag_unhandled_key_event_manager = 0x7f0900de;
        public static final int tag_unhandled_key_listeners = 0x7f0900df;
        public static final int text = 0x7f0900e0;
        public static final int text2 = 0x7f0900e1;
        public static final int textSpacerNoButtons = 0x7f0900e2;
        public static final int textSpacerNoTitle = 0x7f0900e3;
        public static final int textStart = 0x7f0900e4;
        public static final int text_input_password_toggle = 0x7f0900e5;
        public static final int textinput_counter = 0x7f0900e6;
        public static final int textinput_error = 0x7f0900e7;
        public static final int textinput_helper_text = 0x7f0900e8;
        public static final int time = 0x7f0900e9;
        public static final int title = 0x7f0900ea;
        public static final int titleDividerNoCustom = 0x7f0900eb;
        public static final int title_template = 0x7f0900ec;
        public static final int toolbar = 0x7f0900ed;
        public static final int top = 0x7f0900ee;
        public static final int topPanel = 0x7f0900ef;
        public static final int touch_outside = 0x7f0900f0;
        public static final int transition_current_scene = 0x7f0900f1;
        public static final int transition_layout_save = 0x7f0900f2;
        public static final int transition_position = 0x7f0900f3;
        public static final int transition_scene_layoutid_cache = 0x7f0900f4;
        public static final int transition_transform = 0x7f0900f5;
        /**
         * txtWidgetCount sits apart from imgWidgetIcon at 0x70 because the list is sorted by full
         * name, not by prefix. Related names can end up far apart in both position and value.
         */
        public static final int txtWidgetCount = 0x7f0900f6;
        public static final int uniform = 0x7f0900f7;
        public static final int unlabeled = 0x7f0900f8;
        public static final int up = 0x7f0900f9;
        public static final int useLogo = 0x7f0900fa;
        public static final int versionText = 0x7f0900fb;
        public static final int view_offset_helper = 0x7f0900fc;
        public static final int visible = 0x7f0900fd;
        public static final int webkit = 0x7f0900fe;
        public static final int wide = 0x7f0900ff;
        public static final int withText = 0x7f090100;
        /**
         * The last entry, at base plus 257. A name added after it in sort order would take
         * 0x7f090102 without changing any earlier value. That is the only kind of addition that
         * leaves all existing constants, and any code compiled against them, correct.
         */
        public static final int wrap_content = 0x7f090101;
    }
}
