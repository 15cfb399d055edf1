/*
 * Holds named int constants in a class with no methods. Most fields are compile-time constants
 * with inline initializers. The thirteen belvedere_ fields named in the static block are blank
 * finals instead, so their values are set when the class is initialized and they are not constant
 * expressions.
 */
package resources.strings;

/**
 * No constructor is declared, so the implicit public one exists, but an instance holds no state;
 * every field is static.
 */
public final class StringIds {

  static {
    belvedere_fam_desc_collapse_fam = 2131952019;
    belvedere_fam_desc_expand_fam = 2131952020;
    // These two assignments are out of alphabetical order. The order has no effect, since each
    // statement sets a separate field.
    belvedere_fam_desc_open_google_photos = 2131952022;
    belvedere_fam_desc_open_gallery = 2131952021;
    belvedere_image_stream_file_too_large = 2131952023;
    belvedere_image_stream_title = 2131952024;
    belvedere_image_stream_unknown_app = 2131952025;
    belvedere_permissions_denied = 2131952026;
    belvedere_stream_item_select_file_desc = 2131952029;
    belvedere_stream_item_select_image_desc = 2131952030;
    belvedere_stream_item_unselect_file_desc = 2131952031;
    belvedere_stream_item_unselect_image_desc = 2131952032;
    belvedere_toolbar_desc_collapse = 2131952033;
  }

  /**
   * A field with an inline initializer like this one is a compile-time constant. Code compiled
   * against this class copies the value into itself, so a changed value reaches that code only
   * after it is recompiled.
   */
  public static final int abc_action_bar_home_description=2131951618;
  public static final int abc_action_bar_up_description=2131951619;
  public static final int abc_action_menu_overflow_description=2131951620;
  public static final int abc_action_mode_done=2131951621;
  public static final int abc_activity_chooser_view_see_all=2131951622;
  public static final int abc_activitychooserview_choose_application=2131951623;
  public static final int abc_capital_off=2131951624;
  public static final int abc_capital_on=2131951625;
  public static final int abc_menu_alt_shortcut_label=2131951626;
  public static final int abc_menu_ctrl_shortcut_label=2131951627;
  public static final int abc_menu_delete_shortcut_label=2131951628;
  public static final int abc_menu_enter_shortcut_label=2131951629;
  public static final int abc_menu_function_shortcut_label=2131951630;
  public static final int abc_menu_meta_shortcut_label=2131951631;
  public static final int abc_menu_shift_shortcut_label=2131951632;
  public static final int abc_menu_space_shortcut_label=2131951633;
  public static final int abc_menu_sym_shortcut_label=2131951634;
  public static final int abc_prepend_shortcut_label=2131951635;
  public static final int abc_search_hint=2131951636;
  public static final int abc_searchview_description_clear=2131951637;
  public static final int abc_searchview_description_query=2131951638;
  public static final int abc_searchview_description_search=2131951639;
  public static final int abc_searchview_description_submit=2131951640;
  public static final int abc_searchview_description_voice=2131951641;
  public static final int abc_shareactionprovider_share_with=2131951642;
  public static final int abc_shareactionprovider_share_with_application=2131951643;
  public static final int abc_toolbar_collapse_description=2131951644;
  public static final int appbar_scrolling_view_behavior=2131951965;

  /**
   * Declared without an initializer; its value comes from the static block. Reading it from
   * another class therefore initializes this class, and it cannot be used as a switch case label
   * or an annotation value, which need constant expressions.
   */
  public static final int belvedere_fam_desc_collapse_fam;

  public static final int belvedere_fam_desc_expand_fam;

  public static final int belvedere_fam_desc_open_google_photos;

  public static final int belvedere_fam_desc_open_gallery;

  public static final int belvedere_image_stream_file_too_large;

  public static final int belvedere_image_stream_title;

  public static final int belvedere_image_stream_unknown_app;

  public static final int belvedere_permissions_denied;
  /**
   * Sits among the blank finals but has its own initializer, so unlike its neighbours it is a
   * compile-time constant.
   */
  public static final int belvedere_sdk_fpa_suffix_v2=2131952027;

  public static final int belvedere_stream_item_select_file_desc;

  public static final int belvedere_stream_item_select_image_desc;

  public static final int belvedere_stream_item_unselect_file_desc;

  public static final int belvedere_stream_item_unselect_image_desc;
  /**
   * Also initialized inline, unlike the unselect fields declared just before it.
   */
  public static final int belvedere_stream_item_camera_tile_desc=2131952028;

  /**
   * Last of the thirteen blank finals; its assignment is the last statement in the static block.
   */
  public static final int belvedere_toolbar_desc_collapse;
  /**
   * From this field to the end of the class, every field again has an inline initializer and is
   * inlined into code compiled against it.
   */
  public static final int belvedere_dialog_camera=2131952017;
  public static final int belvedere_dialog_gallery=2131952018;
  public static final int bottom_sheet_behavior=2131952046;
  public static final int character_counter_content_description=2131952147;
  public static final int character_counter_overflowed_content_description=2131952148;
  public static final int character_counter_pattern=2131952149;
  public static final int chip_text=2131952158;
  public static final int clear_text_end_icon_content_description=2131952178;
  public static final int error_icon_content_description=2131952736;
  public static final int exposed_dropdown_menu_content_description=2131952756;
  public static final int fab_transformation_scrim_behavior=2131952759;
  public static final int fab_transformation_sheet_behavior=2131952760;
  public static final int hide_bottom_view_on_scroll_behavior=2131953108;
  public static final int icon_content_description=2131953145;
  public static final int item_view_role_description=2131953211;
  /**
   * The material_ and mtrl_ fields follow the same pattern as the rest: public, static, final and
   * constant.
   */
  public static final int material_slider_range_end=2131956310;
  public static final int material_slider_range_start=2131956311;
  public static final int mtrl_badge_numberless_content_description=2131956341;
  public static final int mtrl_chip_close_icon_content_description=2131956342;
  public static final int mtrl_exceed_max_badge_number_content_description=2131956343;
  public static final int mtrl_exceed_max_badge_number_suffix=2131956344;
  public static final int mtrl_picker_a11y_next_month=2131956345;
  public static final int mtrl_picker_a11y_prev_month=2131956346;
  public static final int mtrl_picker_announce_current_selection=2131956347;
  public static final int mtrl_picker_cancel=2131956348;
  public static final int mtrl_picker_confirm=2131956349;
  public static final int mtrl_picker_date_header_selected=2131956350;
  public static final int mtrl_picker_date_header_title=2131956351;
  public static final int mtrl_picker_date_header_unselected=2131956352;
  public static final int mtrl_picker_day_of_week_column_header=2131956353;
  public static final int mtrl_picker_invalid_format=2131956354;
  public static final int mtrl_picker_invalid_format_example=2131956355;
  public static final int mtrl_picker_invalid_format_use=2131956356;
  public static final int mtrl_picker_invalid_range=2131956357;
  public static final int mtrl_picker_navigate_to_year_description=2131956358;
  public static final int mtrl_picker_out_of_range=2131956359;
  public static final int mtrl_picker_range_header_only_end_selected=2131956360;
  public static final int mtrl_picker_range_header_only_start_selected=2131956361;
  public static final int mtrl_picker_range_header_selected=2131956362;
  public static final int mtrl_picker_range_header_title=2131956363;
  public static final int mtrl_picker_range_header_unselected=2131956364;
  public static final int mtrl_picker_save=2131956365;
  public static final int mtrl_picker_text_input_date_hint=2131956366;
  public static final int mtrl_picker_text_input_date_range_end_hint=2131956367;
  public static final int mtrl_picker_text_input_date_range_start_hint=2131956368;
  public static final int mtrl_picker_text_input_day_abbr=2131956369;
  public static final int mtrl_picker_text_input_month_abbr=2131956370;
  public static final int mtrl_picker_text_input_year_abbr=2131956371;
  public static final int mtrl_picker_toggle_to_calendar_input_mode=2131956372;
  public static final int mtrl_picker_toggle_to_day_selection=2131956373;
  public static final int mtrl_picker_toggle_to_text_input_mode=2131956374;
  public static final int mtrl_picker_toggle_to_year_selection=2131956375;
  public static final int password_toggle_content_description=2131956611;
  public static final int path_password_eye=2131956612;
  public static final int path_password_eye_mask_strike_through=2131956613;
  public static final int path_password_eye_mask_visible=2131956614;
  public static final int path_password_strike_through=2131956615;
  /**
   * The class ends with two more inline constants, like every field after
   * belvedere_toolbar_desc_collapse.
   */
  public static final int search_menu_title=2131956985;
  public static final int status_bar_notification_info_overflow=2131957156;
}
