/*
 * Holds int layout resource identifiers as constants that code passes wherever Android expects a
 * layout reference. MessageDialog inflates its whole body from one of them and builds its list
 * rows from four others. The values are fixed numbers, so each must equal the identifier the
 * packaged resources give the layout of that name, or inflation loads a different layout or throws
 * Resources.NotFoundException.
 */
package app.dialog;

/**
 * Holds only static constants, so callers read the fields directly and need no instance.
 */
public final class LayoutIds {
    public static final int notification_action = 2131296325;
    public static final int notification_action_tombstone = 2131296326;
    public static final int notification_template_custom_big = 2131296327;
    public static final int notification_template_icon_group = 2131296328;
    public static final int notification_template_part_chronometer = 2131296329;
    public static final int notification_template_part_time = 2131296330;
    public static final int abc_action_bar_title_item = 2131296256;
    public static final int support_simple_spinner_dropdown_item = 2131296334;
    public static final int abc_action_bar_up_container = 2131296257;
    public static final int abc_action_menu_item_layout = 2131296258;
    public static final int abc_action_menu_layout = 2131296259;
    public static final int abc_action_mode_bar = 2131296260;
    public static final int select_dialog_item_material = 2131296331;
    public static final int abc_action_mode_close_item_material = 2131296261;
    public static final int abc_activity_chooser_view = 2131296262;
    public static final int abc_activity_chooser_view_list_item = 2131296263;
    public static final int abc_alert_dialog_button_bar_material = 2131296264;
    public static final int abc_alert_dialog_material = 2131296265;
    public static final int abc_alert_dialog_title_material = 2131296266;
    public static final int abc_cascading_menu_item_layout = 2131296267;
    public static final int abc_dialog_title_material = 2131296268;
    public static final int abc_expanded_menu_layout = 2131296269;
    public static final int abc_list_menu_item_checkbox = 2131296270;
    public static final int abc_list_menu_item_icon = 2131296271;
    public static final int abc_list_menu_item_layout = 2131296272;
    public static final int abc_list_menu_item_radio = 2131296273;
    public static final int abc_popup_menu_header_item_layout = 2131296274;
    public static final int abc_popup_menu_item_layout = 2131296275;
    public static final int abc_screen_content_include = 2131296276;
    public static final int abc_screen_simple = 2131296277;
    public static final int abc_screen_simple_overlay_action_mode = 2131296278;
    public static final int abc_screen_toolbar = 2131296279;
    public static final int abc_search_dropdown_item_icons_2line = 2131296280;
    public static final int abc_search_view = 2131296281;
    public static final int abc_select_dialog_material = 2131296282;
    public static final int abc_tooltip = 2131296283;
    /**
     * Single-choice row layout that MessageDialog.SingleChoiceAdapter picks when showIcon is true
     * and iconLeft is false; the adapter writes each item's text into its android.R.id.text1 view.
     */
    public static final int dialog_list_single_choice_none_icon = 2131296286;
    /**
     * Default single-choice row layout, used whenever showIcon is false.
     */
    public static final int dialog_list_single_choice = 2131296285;
    /**
     * Single-choice row layout used when showIcon and iconLeft are both true.
     */
    public static final int dialog_list_single_none_icon_left = 2131296287;
    /**
     * Body of every MessageDialog, set in initViews before any ViewIds lookup runs against it.
     */
    public static final int dialog_message = 2131296288;
    /**
     * Row layout of MessageDialog.MultiChoiceAdapter; onItemClick casts the android.R.id.text1
     * view inside it to CheckedTextView, so that view has to be one.
     */
    public static final int dialog_list_multiple_choice = 2131296284;
    public static final int select_dialog_singlechoice_material = 2131296333;
    public static final int select_dialog_multichoice_material = 2131296332;
}
