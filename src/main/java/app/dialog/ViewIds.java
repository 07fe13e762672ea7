/*
 * Holds int view identifiers as constants; MessageDialog passes several to findViewById on its
 * inflated dialog_message layout and compares clicked views' ids against the three button ids. A
 * lookup only finds a view if the constant equals the id that view carries in the inflated layout.
 * On a mismatch findViewById returns null, the casts in initViews accept it, and later calls such
 * as setOnClickListener or setText then throw NullPointerException.
 */
package app.dialog;

public final class ViewIds {
    public static final int actions = 2131165207;
    public static final int async = 2131165213;
    public static final int blocking = 2131165215;
    public static final int chronometer = 2131165243;
    public static final int edit_query = 2131165258;
    public static final int forever = 2131165322;
    public static final int icon = 2131165326;
    public static final int icon_group = 2131165327;
    public static final int info = 2131165333;
    public static final int italic = 2131165335;
    public static final int layout_footer = 2131165352;
    public static final int left = 2131165355;
    public static final int line1 = 2131165356;
    public static final int line3 = 2131165357;
    public static final int listMode = 2131165359;
    public static final int list_item = 2131165360;
    public static final int message = 2131165410;
    public static final int none = 2131165416;
    public static final int normal = 2131165417;
    public static final int progress_circular = 2131165424;
    public static final int progress_horizontal = 2131165425;
    public static final int radio = 2131165426;
    public static final int right = 2131165459;
    public static final int right_icon = 2131165460;
    public static final int right_side = 2131165461;
    public static final int screen = 2131165465;
    public static final int scrollIndicatorDown = 2131165466;
    public static final int scrollIndicatorUp = 2131165467;
    public static final int scrollView = 2131165468;
    public static final int search_badge = 2131165469;
    public static final int search_bar = 2131165470;
    public static final int search_button = 2131165471;
    public static final int search_close_btn = 2131165472;
    public static final int search_edit_frame = 2131165473;
    public static final int search_go_btn = 2131165474;
    public static final int search_mag_icon = 2131165475;
    public static final int search_plate = 2131165476;
    public static final int search_src_text = 2131165477;
    public static final int search_voice_btn = 2131165478;
    public static final int select_dialog_listview = 2131165480;
    public static final int shortcut = 2131165481;
    public static final int spacer = 2131165485;
    public static final int submenuarrow = 2131165492;
    public static final int submit_area = 2131165493;
    public static final int tabMode = 2131165495;
    public static final int text = 2131165500;
    public static final int text2 = 2131165501;
    public static final int textSpacerNoButtons = 2131165502;
    public static final int textSpacerNoTitle = 2131165503;
    public static final int time = 2131165524;
    public static final int title = 2131165525;
    public static final int titleDividerNoCustom = 2131165526;
    public static final int top = 2131165528;
    public static final int up = 2131165614;
    public static final int wrap_content = 2131165637;
    public static final int title_template = 2131165527;
    public static final int notification_background = 2131165418;
    public static final int action_divider = 2131165199;
    public static final int notification_main_column_container = 2131165420;
    public static final int notification_main_column = 2131165419;
    public static final int default_activity_button = 2131165252;
    public static final int expand_activities_button = 2131165314;
    public static final int image = 2131165329;
    public static final int expanded_menu = 2131165315;
    public static final int activity_chooser_view_content = 2131165208;
    public static final int checkbox = 2131165242;
    public static final int action_image = 2131165200;
    public static final int action_menu_divider = 2131165201;
    public static final int tag_unhandled_key_listeners = 2131165498;
    public static final int content = 2131165247;
    public static final int tag_transition_group = 2131165496;
    public static final int tag_unhandled_key_event_manager = 2131165497;
    public static final int home = 2131165324;
    /**
     * Message text view; setMessageText writes to it after showing its layout_mssage container.
     */
    public static final int text_message = 2131165512;
    /**
     * onClick compares a clicked view's id with this to route the click to the positive listener
     * with index 0, so it must differ from the negative and nuetral ids, or the earlier branch in
     * onClick takes the click.
     */
    public static final int button_positive = 2131165225;
    /**
     * Negative button; its listener receives index 1, and with no listener a click cancels the
     * dialog.
     */
    public static final int button_negative = 2131165223;
    /**
     * Neutral button under the name as it stands; its listener receives index 2.
     */
    public static final int button_nuetral = 2131165224;
    public static final int add = 2131165209;
    /**
     * Title view; setTitleText fills and shows it, and setTitleIcon puts a drawable at the right
     * of its text.
     */
    public static final int text_title = 2131165514;
    public static final int src_atop = 2131165487;
    public static final int multiply = 2131165412;
    public static final int src_over = 2131165489;
    public static final int src_in = 2131165488;
    /**
     * ViewGroup that addCustomView fills with the Builder's custom view at MATCH_PARENT in both
     * directions; initViews casts it to ViewGroup, so the view must be one.
     */
    public static final int layout_content = 2131165350;
    /**
     * Container around the message view; setMessageText casts it to LinearLayout and makes it
     * visible, so it has to be a LinearLayout.
     */
    public static final int layout_mssage = 2131165354;
    /**
     * ListView shared by single-choice and multi-choice modes; whichever setter runs last decides
     * its adapter and choice mode.
     */
    public static final int list = 2131165358;
    /**
     * Divider that setLineVisibility shows or removes through its left argument.
     */
    public static final int view_line_left = 2131165626;
    /**
     * Divider that setLineVisibility shows or removes through its right argument.
     */
    public static final int view_line_right = 2131165627;
    public static final int action_bar_activity_content = 2131165191;
    public static final int action_bar_container = 2131165192;
    public static final int action_bar_root = 2131165193;
    public static final int action_bar_spinner = 2131165194;
    public static final int action_bar_subtitle = 2131165195;
    public static final int action_bar_title = 2131165196;
    public static final int action_bar = 2131165190;
    public static final int action_context_bar = 2131165198;
    public static final int split_action_bar = 2131165486;
    public static final int action_menu_presenter = 2131165202;
    public static final int action_mode_bar_stub = 2131165204;
    public static final int action_mode_close_button = 2131165205;
    public static final int decor_content_parent = 2131165251;
    public static final int action_mode_bar = 2131165203;
    public static final int alertTitle = 2131165210;
    public static final int topPanel = 2131165529;
    public static final int contentPanel = 2131165248;
    public static final int buttonPanel = 2131165222;
    public static final int customPanel = 2131165250;
    public static final int parentPanel = 2131165421;
    public static final int action_container = 2131165197;
    public static final int action_text = 2131165206;
    public static final int bottom = 2131165216;
    public static final int custom = 2131165249;
    public static final int end = 2131165259;
    public static final int group_divider = 2131165323;
    public static final int start = 2131165490;
    public static final int uniform = 2131165612;
}
