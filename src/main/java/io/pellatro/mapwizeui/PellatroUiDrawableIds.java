/*
 * Maps each name to a fixed int constant, and the class's own name marks these as drawable
 * identifiers. The class has no methods, state or logic of its own, so callers only read the
 * constants. Every value shares the upper half 0x7f07, and the lower half rises strictly in
 * declaration order, so no two names share a value. The lower halves run in contiguous blocks
 * broken by a few gaps, so position in the class and numeric value match only inside a block.
 */
package io.pellatro.mapwizeui;

/**
 * Each field is a static final int set from a literal, so the compiler treats it as a constant
 * expression. It is copied into every class that reads it and may be used as a switch case label.
 * A changed value here therefore reaches callers only after they are recompiled. Two fields given
 * equal values would make such a switch fail to compile with duplicate labels.
 */
public final class PellatroUiDrawableIds {
      /**
       * 0x7f070006 is 2131165190 in decimal: 0x7f000000 is 2130706432, 0x070000 adds 458752, then
       * 6. The top bit is clear in every value here, so each is a positive int and signed
       * comparison orders them the same way as their hex form.
       */
      public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;
      public static final int abc_action_bar_item_background_material = 0x7f070007;
      public static final int abc_btn_borderless_material = 0x7f070008;
      public static final int abc_btn_check_material = 0x7f070009;
      public static final int abc_btn_check_material_anim = 0x7f07000a;
      /**
       * The suffixes 000 and 015 are not offsets. This field and the next hold 0x7f07000b and
       * 0x7f07000c, exactly one apart. A numeric tail in a name says nothing about the value, so
       * look a constant up by its name rather than computing it from a neighbour.
       */
      public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000b;
      public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000c;
      public static final int abc_btn_colored_material = 0x7f07000d;
      public static final int abc_btn_default_mtrl_shape = 0x7f07000e;
      public static final int abc_btn_radio_material = 0x7f07000f;
      public static final int abc_btn_radio_material_anim = 0x7f070010;
      public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070011;
      public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070012;
      /**
       * In the same way, 00001 and 00012 map to 0x7f070013 and 0x7f070014, one apart even though
       * the suffixes differ by eleven.
       */
      public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070013;
      public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070014;
      public static final int abc_cab_background_internal_bg = 0x7f070015;
      public static final int abc_cab_background_top_material = 0x7f070016;
      public static final int abc_cab_background_top_mtrl_alpha = 0x7f070017;
      public static final int abc_control_background_material = 0x7f070018;
      public static final int abc_dialog_material_background = 0x7f070019;
      public static final int abc_edit_text_material = 0x7f07001a;
      public static final int abc_ic_ab_back_material = 0x7f07001b;
      public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001c;
      public static final int abc_ic_clear_material = 0x7f07001d;
      public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f07001e;
      public static final int abc_ic_go_search_api_material = 0x7f07001f;
      public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070020;
      public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070021;
      public static final int abc_ic_menu_overflow_material = 0x7f070022;
      public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070023;
      public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070024;
      public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070025;
      public static final int abc_ic_search_api_material = 0x7f070026;
      public static final int abc_ic_star_black_16dp = 0x7f070027;
      public static final int abc_ic_star_black_36dp = 0x7f070028;
      public static final int abc_ic_star_black_48dp = 0x7f070029;
      public static final int abc_ic_star_half_black_16dp = 0x7f07002a;
      public static final int abc_ic_star_half_black_36dp = 0x7f07002b;
      public static final int abc_ic_star_half_black_48dp = 0x7f07002c;
      public static final int abc_ic_voice_search_api_material = 0x7f07002d;
      public static final int abc_item_background_holo_dark = 0x7f07002e;
      public static final int abc_item_background_holo_light = 0x7f07002f;
      public static final int abc_list_divider_material = 0x7f070030;
      public static final int abc_list_divider_mtrl_alpha = 0x7f070031;
      public static final int abc_list_focused_holo = 0x7f070032;
      public static final int abc_list_longpressed_holo = 0x7f070033;
      public static final int abc_list_pressed_holo_dark = 0x7f070034;
      public static final int abc_list_pressed_holo_light = 0x7f070035;
      /**
       * The _dark and _light variants sit on neighbouring values, 0x7f070036 and 0x7f070037 here,
       * with dark first. That adjacency comes only from declaration order, and nothing in the
       * class promises that light equals dark plus one. Code should name each variant it wants.
       */
      public static final int abc_list_selector_background_transition_holo_dark = 0x7f070036;
      public static final int abc_list_selector_background_transition_holo_light = 0x7f070037;
      public static final int abc_list_selector_disabled_holo_dark = 0x7f070038;
      public static final int abc_list_selector_disabled_holo_light = 0x7f070039;
      public static final int abc_list_selector_holo_dark = 0x7f07003a;
      public static final int abc_list_selector_holo_light = 0x7f07003b;
      public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f07003c;
      public static final int abc_popup_background_mtrl_mult = 0x7f07003d;
      public static final int abc_ratingbar_indicator_material = 0x7f07003e;
      public static final int abc_ratingbar_material = 0x7f07003f;
      public static final int abc_ratingbar_small_material = 0x7f070040;
      public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070041;
      public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070042;
      public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070043;
      public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070044;
      public static final int abc_scrubber_track_mtrl_alpha = 0x7f070045;
      public static final int abc_seekbar_thumb_material = 0x7f070046;
      public static final int abc_seekbar_tick_mark_material = 0x7f070047;
      public static final int abc_seekbar_track_material = 0x7f070048;
      public static final int abc_spinner_mtrl_am_alpha = 0x7f070049;
      public static final int abc_spinner_textfield_background_material = 0x7f07004a;
      public static final int abc_switch_thumb_material = 0x7f07004b;
      public static final int abc_switch_track_mtrl_alpha = 0x7f07004c;
      public static final int abc_tab_indicator_material = 0x7f07004d;
      public static final int abc_tab_indicator_mtrl_alpha = 0x7f07004e;
      public static final int abc_text_cursor_material = 0x7f07004f;
      public static final int abc_text_select_handle_left_mtrl_dark = 0x7f070050;
      public static final int abc_text_select_handle_left_mtrl_light = 0x7f070051;
      public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f070052;
      public static final int abc_text_select_handle_middle_mtrl_light = 0x7f070053;
      public static final int abc_text_select_handle_right_mtrl_dark = 0x7f070054;
      public static final int abc_text_select_handle_right_mtrl_light = 0x7f070055;
      public static final int abc_textfield_activated_mtrl_alpha = 0x7f070056;
      public static final int abc_textfield_default_mtrl_alpha = 0x7f070057;
      public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070058;
      public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070059;
      public static final int abc_textfield_search_material = 0x7f07005a;
      /**
       * This closes the first contiguous run, from 0x7f070006 to 0x7f07005b, which is 86 values
       * with no holes. Within it, a field's lower half minus 6 gives its zero-based position: 0x5b
       * minus 6 is 0x55, or 85, the last of the 86.
       */
      public static final int abc_vector_test = 0x7f07005b;
      /**
       * 0x7f07005c follows 0x7f07005b with no gap, so the change of name prefix does not start a
       * new numeric range. The run continues unbroken through 0x7f070081.
       */
      public static final int avd_hide_password = 0x7f07005c;
      public static final int avd_show_password = 0x7f07005d;
      public static final int btn_checkbox_checked_mtrl = 0x7f07005e;
      public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f07005f;
      public static final int btn_checkbox_unchecked_mtrl = 0x7f070060;
      public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f070061;
      public static final int btn_radio_off_mtrl = 0x7f070062;
      public static final int btn_radio_off_to_on_mtrl_animation = 0x7f070063;
      public static final int btn_radio_on_mtrl = 0x7f070064;
      public static final int btn_radio_on_to_off_mtrl_animation = 0x7f070065;
      /**
       * The common_ names take 19 consecutive values, 0x7f070066 through 0x7f070078. After
       * common_full_open_on_phone come nine icon variants and then nine text variants. Each set
       * has dark, disabled and light forms, and the dark and light forms each add focused, normal
       * and normal_background states.
       */
      public static final int common_full_open_on_phone = 0x7f070066;
      public static final int common_google_signin_btn_icon_dark = 0x7f070067;
      public static final int common_google_signin_btn_icon_dark_focused = 0x7f070068;
      public static final int common_google_signin_btn_icon_dark_normal = 0x7f070069;
      public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f07006a;
      public static final int common_google_signin_btn_icon_disabled = 0x7f07006b;
      public static final int common_google_signin_btn_icon_light = 0x7f07006c;
      public static final int common_google_signin_btn_icon_light_focused = 0x7f07006d;
      public static final int common_google_signin_btn_icon_light_normal = 0x7f07006e;
      public static final int common_google_signin_btn_icon_light_normal_background = 0x7f07006f;
      public static final int common_google_signin_btn_text_dark = 0x7f070070;
      public static final int common_google_signin_btn_text_dark_focused = 0x7f070071;
      public static final int common_google_signin_btn_text_dark_normal = 0x7f070072;
      public static final int common_google_signin_btn_text_dark_normal_background = 0x7f070073;
      public static final int common_google_signin_btn_text_disabled = 0x7f070074;
      public static final int common_google_signin_btn_text_light = 0x7f070075;
      public static final int common_google_signin_btn_text_light_focused = 0x7f070076;
      public static final int common_google_signin_btn_text_light_normal = 0x7f070077;
      public static final int common_google_signin_btn_text_light_normal_background = 0x7f070078;
      public static final int design_bottom_navigation_item_background = 0x7f070079;
      public static final int design_fab_background = 0x7f07007a;
      public static final int design_ic_visibility = 0x7f07007b;
      public static final int design_ic_visibility_off = 0x7f07007c;
      public static final int design_password_eye = 0x7f07007d;
      public static final int design_snackbar_background = 0x7f07007e;
      public static final int drag_round = 0x7f07007f;
      public static final int googleg_disabled_color_18 = 0x7f070080;
      public static final int googleg_standard_color_18 = 0x7f070081;
      /**
       * The value jumps from 0x7f070081 to 0x7f070086, a step of 5, so 0x7f070082 through
       * 0x7f070085 have no name in this class. A loop walking every number from the first constant
       * to the last would reach these four values with no field behind them.
       */
      public static final int ic_arrow_downward_black_24dp = 0x7f070086;
      public static final int ic_baseline_cancel_24 = 0x7f070087;
      public static final int ic_baseline_report_problem_24 = 0x7f070088;
      /**
       * 0x7f070088 to 0x7f07009b is a step of 0x13, or 19, which leaves 18 values unnamed here.
       * This is the widest gap between neighbouring constants in the class.
       */
      public static final int ic_mtrl_checked_circle = 0x7f07009b;
      public static final int ic_mtrl_chip_checked_black = 0x7f07009c;
      public static final int ic_mtrl_chip_checked_circle = 0x7f07009d;
      public static final int ic_mtrl_chip_close_circle = 0x7f07009e;
      /**
       * The step from 0x7f07009e to 0x7f0700a4 is 6, so five values between them have no field.
       * From here the values run without a break through 0x7f070100, 93 in all.
       */
      public static final int mapbox_compass_icon = 0x7f0700a4;
      public static final int mapbox_info_bg_selector = 0x7f0700a5;
      public static final int mapbox_info_icon_default = 0x7f0700a6;
      public static final int mapbox_info_icon_selected = 0x7f0700a7;
      public static final int mapbox_logo_helmet = 0x7f0700a8;
      public static final int mapbox_logo_icon = 0x7f0700a9;
      public static final int mapbox_marker_icon_default = 0x7f0700aa;
      public static final int mapbox_markerview_icon_default = 0x7f0700ab;
      public static final int mapbox_mylocation_bg_shape = 0x7f0700ac;
      public static final int mapbox_mylocation_icon_bearing = 0x7f0700ad;
      public static final int mapbox_mylocation_icon_default = 0x7f0700ae;
      public static final int mapbox_popup_window_transparent = 0x7f0700af;
      public static final int mapbox_rounded_corner = 0x7f0700b0;
      public static final int mapbox_user_bearing_icon = 0x7f0700b1;
      public static final int mapbox_user_icon = 0x7f0700b2;
      public static final int mapbox_user_icon_shadow = 0x7f0700b3;
      public static final int mapbox_user_icon_stale = 0x7f0700b4;
      public static final int mapbox_user_puck_icon = 0x7f0700b5;
      public static final int mapbox_user_stroke_icon = 0x7f0700b6;
      /**
       * The pellatro_ entries start at 0x7f0700b7, one past the previous field, so this prefix
       * change also leaves the numbering unbroken.
       */
      public static final int pellatro_arrow_down = 0x7f0700b7;
      public static final int pellatro_arrow_up = 0x7f0700b8;
      public static final int pellatro_circle_view = 0x7f0700b9;
      public static final int pellatro_circle_view_colored = 0x7f0700ba;
      public static final int pellatro_compass = 0x7f0700bb;
      public static final int pellatro_default_pin = 0x7f0700bc;
      /**
       * The pellatro_details_ names occupy 25 consecutive values, 0x7f0700bd through 0x7f0700d5,
       * with no other prefix mixed in.
       */
      public static final int pellatro_details_border_background = 0x7f0700bd;
      public static final int pellatro_details_circle_view = 0x7f0700be;
      public static final int pellatro_details_circle_view_voided = 0x7f0700bf;
      public static final int pellatro_details_ic_baseline_access_time_24 = 0x7f0700c0;
      public static final int pellatro_details_ic_baseline_arrow_back_24 = 0x7f0700c1;
      public static final int pellatro_details_ic_baseline_directions_24 = 0x7f0700c2;
      public static final int pellatro_details_ic_baseline_directions_walk_24 = 0x7f0700c3;
      public static final int pellatro_details_ic_baseline_info_24 = 0x7f0700c4;
      public static final int pellatro_details_ic_baseline_keyboard_arrow_down_24 = 0x7f0700c5;
      public static final int pellatro_details_ic_baseline_keyboard_arrow_up_24 = 0x7f0700c6;
      public static final int pellatro_details_ic_baseline_share_24 = 0x7f0700c7;
      public static final int pellatro_details_ic_calendar = 0x7f0700c8;
      public static final int pellatro_details_ic_clock = 0x7f0700c9;
      public static final int pellatro_details_ic_floor = 0x7f0700ca;
      public static final int pellatro_details_ic_globe = 0x7f0700cb;
      public static final int pellatro_details_ic_group = 0x7f0700cc;
      public static final int pellatro_details_ic_phone = 0x7f0700cd;
      public static final int pellatro_details_ic_phone_outline = 0x7f0700ce;
      public static final int pellatro_details_ic_placeholder = 0x7f0700cf;
      public static final int pellatro_details_just_ripple = 0x7f0700d0;
      public static final int pellatro_details_just_ripple_button = 0x7f0700d1;
      public static final int pellatro_details_radius_top = 0x7f0700d2;
      public static final int pellatro_details_ripple_button = 0x7f0700d3;
      public static final int pellatro_details_ripple_button_gray = 0x7f0700d4;
      public static final int pellatro_details_ripple_button_voided = 0x7f0700d5;
      public static final int pellatro_direction_end = 0x7f0700d6;
      public static final int pellatro_direction_end_white = 0x7f0700d7;
      public static final int pellatro_direction_start = 0x7f0700d8;
      public static final int pellatro_direction_start_white = 0x7f0700d9;
      public static final int pellatro_elevator = 0x7f0700da;
      public static final int pellatro_escalator = 0x7f0700db;
      public static final int pellatro_floor_controller_selected_floor = 0x7f0700dc;
      public static final int pellatro_ic_access_time_black_24dp = 0x7f0700dd;
      public static final int pellatro_ic_accessible_black_24dp = 0x7f0700de;
      public static final int pellatro_ic_adjust_black_24dp = 0x7f0700df;
      public static final int pellatro_ic_apps_black_24dp = 0x7f0700e0;
      public static final int pellatro_ic_arrow_back_black_24dp = 0x7f0700e1;
      public static final int pellatro_ic_blur_on_black_24dp = 0x7f0700e2;
      public static final int pellatro_ic_directions_walk_black_24dp = 0x7f0700e3;
      public static final int pellatro_ic_domain_black_24dp = 0x7f0700e4;
      public static final int pellatro_ic_expand_less_black_24dp = 0x7f0700e5;
      public static final int pellatro_ic_expand_more_black_24dp = 0x7f0700e6;
      public static final int pellatro_ic_explore_black_24dp = 0x7f0700e7;
      public static final int pellatro_ic_info_black_24dp = 0x7f0700e8;
      public static final int pellatro_ic_issue_description = 0x7f0700e9;
      public static final int pellatro_ic_issue_mail = 0x7f0700ea;
      public static final int pellatro_ic_issue_summary = 0x7f0700eb;
      public static final int pellatro_ic_issue_type = 0x7f0700ec;
      public static final int pellatro_ic_language_black_24dp = 0x7f0700ed;
      public static final int pellatro_ic_location_on_black_24dp = 0x7f0700ee;
      public static final int pellatro_ic_menu_black_24dp = 0x7f0700ef;
      public static final int pellatro_ic_my_location_black_24dp = 0x7f0700f0;
      public static final int pellatro_ic_settings_black_24dp = 0x7f0700f1;
      public static final int pellatro_ic_swap_vert_black_24dp = 0x7f0700f2;
      public static final int pellatro_ic_walk_info = 0x7f0700f3;
      /**
       * The pellatro_issue_ names fill eight consecutive values, 0x7f0700f4 through 0x7f0700fb.
       */
      public static final int pellatro_issue_ic_baseline_apartment_24 = 0x7f0700f4;
      public static final int pellatro_issue_ic_baseline_domain_24 = 0x7f0700f5;
      public static final int pellatro_issue_ic_baseline_format_list_bulleted_24 = 0x7f0700f6;
      public static final int pellatro_issue_ic_baseline_lock_open_24 = 0x7f0700f7;
      public static final int pellatro_issue_ic_baseline_person_24 = 0x7f0700f8;
      public static final int pellatro_issue_ic_baseline_priority_high_24 = 0x7f0700f9;
      public static final int pellatro_issue_ic_baseline_room_24 = 0x7f0700fa;
      public static final int pellatro_issue_ic_baseline_send_24 = 0x7f0700fb;
      public static final int pellatro_logo_icon = 0x7f0700fc;
      public static final int pellatro_material_button = 0x7f0700fd;
      public static final int pellatro_material_button_gray = 0x7f0700fe;
      public static final int pellatro_material_button_outline = 0x7f0700ff;
      public static final int pellatro_material_button_voided = 0x7f070100;
      /**
       * The index steps from 0x7f070100 to 0x7f070102 here, skipping one value. Code must not
       * assume the pellatro_ entries form one unbroken numeric range.
       */
      public static final int pellatro_pink_marker = 0x7f070102;
      /**
       * After pellatro_pink_marker the numbering is contiguous again. The last ten pellatro_ names
       * take 0x7f070103 through 0x7f07010c.
       */
      public static final int pellatro_progress = 0x7f070103;
      public static final int pellatro_qr_code = 0x7f070104;
      public static final int pellatro_ramp = 0x7f070105;
      public static final int pellatro_ripple_button_clear_text = 0x7f070106;
      public static final int pellatro_rounded_field = 0x7f070107;
      public static final int pellatro_rounded_field_selected = 0x7f070108;
      public static final int pellatro_rounded_pink_selected_view = 0x7f070109;
      public static final int pellatro_rounded_selected_view = 0x7f07010a;
      public static final int pellatro_rounded_view = 0x7f07010b;
      public static final int pellatro_stairs = 0x7f07010c;
      /**
       * The index jumps from 0x7f07010c to 0x7f070113, a step of 7, where the pellatro_ names end
       * and the material_ names begin.
       */
      public static final int material_ic_calendar_black_24dp = 0x7f070113;
      public static final int material_ic_clear_black_24dp = 0x7f070114;
      public static final int material_ic_edit_black_24dp = 0x7f070115;
      public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f070116;
      public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f070117;
      public static final int material_ic_menu_arrow_down_black_24dp = 0x7f070118;
      public static final int material_ic_menu_arrow_up_black_24dp = 0x7f070119;
      /**
       * The mtrl_ names continue directly from 0x7f070119 at 0x7f07011a. The run that began at
       * 0x7f070113 stays unbroken through 0x7f070144, 50 values in all.
       */
      public static final int mtrl_dialog_background = 0x7f07011a;
      public static final int mtrl_dropdown_arrow = 0x7f07011b;
      public static final int mtrl_ic_arrow_drop_down = 0x7f07011c;
      public static final int mtrl_ic_arrow_drop_up = 0x7f07011d;
      public static final int mtrl_ic_cancel = 0x7f07011e;
      public static final int mtrl_ic_error = 0x7f07011f;
      public static final int mtrl_popupmenu_background = 0x7f070120;
      public static final int mtrl_popupmenu_background_dark = 0x7f070121;
      public static final int mtrl_tabs_default_indicator = 0x7f070122;
      /**
       * The mwz_mode_ names take 21 consecutive values, 0x7f070123 through 0x7f070137. Subtracting
       * 0x7f070123 gives a zero-based position from 0 to 20 within this group only.
       */
      public static final int mwz_mode_accessible = 0x7f070123;
      public static final int mwz_mode_badge = 0x7f070124;
      public static final int mwz_mode_bike = 0x7f070125;
      public static final int mwz_mode_boat = 0x7f070126;
      public static final int mwz_mode_bus = 0x7f070127;
      public static final int mwz_mode_car = 0x7f070128;
      public static final int mwz_mode_helicopter = 0x7f070129;
      public static final int mwz_mode_plane = 0x7f07012a;
      public static final int mwz_mode_railway = 0x7f07012b;
      public static final int mwz_mode_rain = 0x7f07012c;
      public static final int mwz_mode_run = 0x7f07012d;
      public static final int mwz_mode_safety_helmet = 0x7f07012e;
      public static final int mwz_mode_snow = 0x7f07012f;
      public static final int mwz_mode_stroller = 0x7f070130;
      public static final int mwz_mode_subway = 0x7f070131;
      public static final int mwz_mode_sun = 0x7f070132;
      public static final int mwz_mode_transit = 0x7f070133;
      public static final int mwz_mode_trolley = 0x7f070134;
      /**
       * mwz_mode_trolley_2 holds 0x7f070135, one above mwz_mode_trolley at 0x7f070134. The
       * relation comes only from declaration order, and no rule in the class derives one from the
       * other.
       */
      public static final int mwz_mode_trolley_2 = 0x7f070135;
      public static final int mwz_mode_truck = 0x7f070136;
      public static final int mwz_mode_walk = 0x7f070137;
      /**
       * This value, 0x7f070138, follows the mwz_mode_ run directly. The notification_ names after
       * it fill 0x7f070139 through 0x7f070143, and notify_panel_notification_icon_bg ends the run
       * at 0x7f070144.
       */
      public static final int navigation_empty_icon = 0x7f070138;
      public static final int notification_action_background = 0x7f070139;
      public static final int notification_bg = 0x7f07013a;
      public static final int notification_bg_low = 0x7f07013b;
      public static final int notification_bg_low_normal = 0x7f07013c;
      public static final int notification_bg_low_pressed = 0x7f07013d;
      public static final int notification_bg_normal = 0x7f07013e;
      public static final int notification_bg_normal_pressed = 0x7f07013f;
      public static final int notification_icon_background = 0x7f070140;
      public static final int notification_template_icon_bg = 0x7f070141;
      public static final int notification_template_icon_low_bg = 0x7f070142;
      public static final int notification_tile_bg = 0x7f070143;
      public static final int notify_panel_notification_icon_bg = 0x7f070144;
      /**
       * The value steps from 0x7f070144 to 0x7f07014a, a step of 6, so five values between them
       * have no field. The last three constants are contiguous again.
       */
      public static final int test_custom_background = 0x7f07014a;
      public static final int tooltip_frame_dark = 0x7f07014b;
      /**
       * 0x7f07014c is 2131165516 in decimal, 2131165184 plus 0x14c (332). It is the highest value
       * in the class, so a range check over these constants spans 2131165190 to 2131165516. Keep
       * in mind that the gaps noted above fall inside that span.
       */
      public static final int tooltip_frame_light = 0x7f07014c;
}
