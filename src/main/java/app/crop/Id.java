/*
 * Declares named int identifiers as public static final fields of a class that has no methods.
 * Most fields are set inline with constant literals. A few are left blank in their declarations
 * and get their values once, in the static initializer at the end of the class. The two kinds
 * behave differently for code that reads them, as the comments below explain.
 */
package app.crop;

public final class Id {
   /**
    * Blank final with no value in its declaration, so Java requires the static initializer to
    * assign it exactly once. Another class that reads it triggers class initialization first, so
    * it always sees the assigned value.
    */
   public static final int CropOverlayView;
   public static final int CropProgressBar;
   public static final int ImageView_image;
   /**
    * Set with a constant expression, which makes it a compile-time constant. The compiler copies
    * the number into each class that uses it, so those classes see a changed value only after they
    * are recompiled. Fields like this may also serve as switch case labels.
    */
   public static final int action_bar = 2131427395;
   public static final int action_bar_activity_content = 2131427396;
   public static final int action_bar_container = 2131427397;
   public static final int action_bar_root = 2131427398;
   public static final int action_bar_spinner = 2131427399;
   public static final int action_bar_subtitle = 2131427400;
   public static final int action_bar_title = 2131427401;
   public static final int action_container = 2131427403;
   public static final int action_context_bar = 2131427404;
   public static final int action_divider = 2131427405;
   public static final int action_image = 2131427406;
   public static final int action_menu_divider = 2131427407;
   public static final int action_menu_presenter = 2131427408;
   public static final int action_mode_bar = 2131427409;
   public static final int action_mode_bar_stub = 2131427410;
   public static final int action_mode_close_button = 2131427411;
   public static final int action_text = 2131427413;
   public static final int actions = 2131427414;
   public static final int activity_chooser_view_content = 2131427415;
   public static final int add = 2131427437;
   public static final int alertTitle = 2131427444;
   public static final int async = 2131427468;
   public static final int blocking = 2131427730;
   public static final int bottom = 2131427734;
   public static final int buttonPanel = 2131427766;
   public static final int center = 2131427820;
   public static final int centerCrop = 2131427821;
   public static final int centerInside = 2131427822;
   public static final int checkbox = 2131427829;
   public static final int chronometer = 2131427837;
   public static final int content = 2131427878;
   public static final int contentPanel = 2131427879;
   /**
    * Like the first three fields, this group is blank and gets its value in the static
    * initializer. Because these fields are not constant expressions, they cannot be switch case
    * labels, and readers fetch their values from this class at run time.
    */
   public static final int cropImageView;
   public static final int crop_image_menu_crop;
   public static final int crop_image_menu_flip;
   public static final int crop_image_menu_flip_horizontally;
   public static final int crop_image_menu_flip_vertically;
   public static final int crop_image_menu_rotate_left;
   public static final int crop_image_menu_rotate_right;
   /**
    * Inline constants resume here, and every field from here to the end of the list is set in its
    * declaration.
    */
   public static final int custom = 2131427902;
   public static final int customPanel = 2131427903;
   public static final int decor_content_parent = 2131427931;
   public static final int default_activity_button = 2131427933;
   public static final int edit_query = 2131427979;
   public static final int end = 2131427983;
   public static final int expand_activities_button = 2131428075;
   public static final int expanded_menu = 2131428080;
   public static final int fitCenter = 2131428091;
   public static final int forever = 2131428141;
   public static final int group_divider = 2131428165;
   public static final int home = 2131428183;
   public static final int icon = 2131428195;
   public static final int icon_group = 2131428197;
   public static final int image = 2131428203;
   public static final int info = 2131428213;
   public static final int italic = 2131428223;
   public static final int left = 2131428323;
   public static final int line1 = 2131428337;
   public static final int line3 = 2131428338;
   public static final int listMode = 2131428340;
   public static final int list_item = 2131428341;
   public static final int message = 2131428484;
   public static final int multiply = 2131428527;
   public static final int none = 2131428549;
   public static final int normal = 2131428550;
   public static final int notification_background = 2131428552;
   public static final int notification_main_column = 2131428553;
   public static final int notification_main_column_container = 2131428554;
   public static final int off = 2131428558;
   public static final int on = 2131428560;
   public static final int onTouch = 2131428562;
   public static final int oval = 2131428575;
   public static final int parentPanel = 2131428583;
   public static final int progress_circular = 2131428638;
   public static final int progress_horizontal = 2131428639;
   public static final int radio = 2131428644;
   public static final int rectangle = 2131428677;
   public static final int right = 2131428767;
   public static final int right_icon = 2131428769;
   public static final int right_side = 2131428770;
   public static final int screen = 2131428860;
   public static final int scrollIndicatorDown = 2131428863;
   public static final int scrollIndicatorUp = 2131428864;
   public static final int scrollView = 2131428865;
   public static final int search_badge = 2131428868;
   public static final int search_bar = 2131428869;
   public static final int search_button = 2131428870;
   public static final int search_close_btn = 2131428871;
   public static final int search_edit_frame = 2131428872;
   public static final int search_go_btn = 2131428873;
   public static final int search_mag_icon = 2131428874;
   public static final int search_plate = 2131428875;
   public static final int search_src_text = 2131428876;
   public static final int search_voice_btn = 2131428877;
   public static final int select_dialog_listview = 2131428884;
   public static final int shortcut = 2131428898;
   public static final int spacer = 2131428917;
   public static final int split_action_bar = 2131428922;
   public static final int src_atop = 2131428927;
   public static final int src_in = 2131428928;
   public static final int src_over = 2131428929;
   public static final int start = 2131428932;
   public static final int submenuarrow = 2131428951;
   public static final int submit_area = 2131428952;
   public static final int tabMode = 2131428965;
   public static final int tag_transition_group = 2131428977;
   public static final int tag_unhandled_key_event_manager = 2131428978;
   public static final int tag_unhandled_key_listeners = 2131428979;
   public static final int text = 2131428989;
   public static final int text2 = 2131428990;
   public static final int textSpacerNoButtons = 2131428992;
   public static final int textSpacerNoTitle = 2131428993;
   public static final int time = 2131429045;
   public static final int title = 2131429046;
   public static final int titleDividerNoCustom = 2131429048;
   public static final int title_template = 2131429049;
   public static final int top = 2131429066;
   public static final int topPanel = 2131429067;
   public static final int uniform = 2131429264;
   public static final int up = 2131429267;
   public static final int wrap_content = 2131429357;

   static {
      // Assigns each blank final field exactly once; leaving one out, or assigning one twice, is a
      // compile error. This block runs once, when the class is first initialized.
      CropOverlayView = 2131427332;
      CropProgressBar = 2131427333;
      ImageView_image = 2131427335;
      // These ids are ordinary static reads at run time, so a number changed in this block takes
      // effect without recompiling the classes that read it.
      cropImageView = 2131427893;
      crop_image_menu_crop = 2131427894;
      crop_image_menu_flip = 2131427895;
      crop_image_menu_flip_horizontally = 2131427896;
      crop_image_menu_flip_vertically = 2131427897;
      crop_image_menu_rotate_left = 2131427898;
      crop_image_menu_rotate_right = 2131427899;
   }
}
