package de.velderia.mobilescan;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int velderia_accent_dark = 2131034874;
        public static int velderia_accent_line = 2131034875;
        public static int velderia_accent_soft_bg = 2131034876;
        public static int velderia_accent_soft_fg = 2131034877;
        public static int velderia_background = 2131034878;
        public static int velderia_border = 2131034879;
        public static int velderia_border_strong = 2131034880;
        public static int velderia_brand_dark_active = 2131034881;
        public static int velderia_brand_dark_border = 2131034882;
        public static int velderia_brand_dark_hover = 2131034883;
        public static int velderia_camera_action = 2131034884;
        public static int velderia_camera_scrim = 2131034885;
        public static int velderia_chip_background = 2131034886;
        public static int velderia_chip_stroke = 2131034887;
        public static int velderia_chip_text = 2131034888;
        public static int velderia_danger_bg = 2131034889;
        public static int velderia_danger_border = 2131034890;
        public static int velderia_error = 2131034891;
        public static int velderia_focus = 2131034892;
        public static int velderia_info_bg = 2131034893;
        public static int velderia_info_fg = 2131034894;
        public static int velderia_ink = 2131034895;
        public static int velderia_ink_soft = 2131034896;
        public static int velderia_input_stroke = 2131034897;
        public static int velderia_nav_icon_end = 2131034898;
        public static int velderia_nav_icon_start = 2131034899;
        public static int velderia_neutral_bg = 2131034900;
        public static int velderia_neutral_fg = 2131034901;
        public static int velderia_on_dark = 2131034902;
        public static int velderia_on_dark_muted = 2131034903;
        public static int velderia_success = 2131034904;
        public static int velderia_success_bg = 2131034905;
        public static int velderia_success_border = 2131034906;
        public static int velderia_surface = 2131034907;
        public static int velderia_surface_alt = 2131034908;
        public static int velderia_surface_soft = 2131034909;
        public static int velderia_teal = 2131034910;
        public static int velderia_teal_dark = 2131034911;
        public static int velderia_text_muted = 2131034912;
        public static int velderia_text_muted_light = 2131034913;
        public static int velderia_tile = 2131034914;
        public static int velderia_tile_fill = 2131034915;
        public static int velderia_tile_hover = 2131034916;
        public static int velderia_tile_pressed = 2131034917;
        public static int velderia_tile_stroke = 2131034918;
        public static int velderia_warning = 2131034919;
        public static int velderia_warning_bg = 2131034920;
        public static int velderia_warning_border = 2131034921;
        public static int velderia_warning_ink = 2131034922;
        public static int velderia_warning_tile = 2131034923;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165351;
        public static int ic_velderia_logo = 2131165359;
        public static int velderia_panel_accent = 2131165435;
        public static int velderia_panel_info = 2131165436;
        public static int velderia_panel_neutral = 2131165437;
        public static int velderia_panel_soft = 2131165438;
        public static int velderia_panel_status = 2131165439;
        public static int velderia_panel_surface = 2131165440;
        public static int velderia_panel_warning = 2131165441;
        public static int velderia_row_surface = 2131165442;
    }

    public static final class id {
        private id() {
        }

        public static int cameraPreview = 2131230823;
        public static int cameraStateText = 2131230824;
        public static int clearQueueButton = 2131230839;
        public static int connectButton = 2131230849;
        public static int connectionStatusText = 2131230850;
        public static int currentEntryPanel = 2131230861;
        public static int deviceNameInput = 2131230879;
        public static int doneButton = 2131230888;
        public static int exportButton = 2131230915;
        public static int exportIntroText = 2131230916;
        public static int exportStatusText = 2131230917;
        public static int fetchInventoryButton = 2131230919;
        public static int fetchResultButton = 2131230920;
        public static int filterAll = 2131230928;
        public static int filterAusgabe = 2131230929;
        public static int filterInventur = 2131230930;
        public static int filterOpen = 2131230931;
        public static int filterRuecknahme = 2131230932;
        public static int inventoryStateText = 2131230971;
        public static int licenseButton = 2131230984;
        public static int logoImage = 2131230991;
        public static int manualAddButton = 2131230993;
        public static int manualCodeInput = 2131230994;
        public static int nfcHintText = 2131231064;
        public static int noteInput = 2131231070;
        public static int pairButton = 2131231095;
        public static int passphraseInput = 2131231101;
        public static int passphraseRepeatInput = 2131231102;
        public static int personInput = 2131231109;
        public static int personInputLayout = 2131231110;
        public static int photoButton = 2131231111;
        public static int queueCountText = 2131231119;
        public static int queueEmptyText = 2131231120;
        public static int queueFilterGroup = 2131231121;
        public static int queueList = 2131231122;
        public static int queueRowDelete = 2131231123;
        public static int queueRowDetail = 2131231124;
        public static int queueRowText = 2131231125;
        public static int queueSearchInput = 2131231126;
        public static int queueSummaryText = 2131231127;
        public static int saveFileButton = 2131231139;
        public static int scanAusgabeButton = 2131231144;
        public static int scanCountText = 2131231145;
        public static int scanInventurButton = 2131231146;
        public static int scanRuecknahmeButton = 2131231147;
        public static int scanStatusText = 2131231148;
        public static int scanTitleText = 2131231149;
        public static int scanToggleButton = 2131231150;
        public static int sendWifiButton = 2131231170;
        public static int sessionList = 2131231171;
        public static int sessionRowText = 2131231172;
        public static int showQueueButton = 2131231178;
        public static int sortButton = 2131231188;
        public static int titleText = 2131231247;
        public static int torchButton = 2131231252;
        public static int wifiCodeInput = 2131231281;
        public static int wifiHostInput = 2131231282;
        public static int wifiPortInput = 2131231283;
        public static int zoomInButton = 2131231292;
        public static int zoomOutButton = 2131231293;
        public static int zoomText = 2131231294;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_export = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_queue = 2131427358;
        public static int activity_scan = 2131427359;
        public static int item_queue_entry = 2131427378;
        public static int item_session_scan = 2131427379;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
        public static int camera_continue = 2131689515;
        public static int camera_gestures = 2131689516;
        public static int camera_pause = 2131689517;
        public static int camera_paused = 2131689518;
        public static int camera_scanning = 2131689519;
        public static int camera_start = 2131689520;
        public static int camera_zoom_in = 2131689521;
        public static int camera_zoom_out = 2131689522;
        public static int connection_preferences_error = 2131689545;
        public static int export_commit_failure = 2131689548;
        public static int export_device_hint = 2131689549;
        public static int export_empty_queue = 2131689550;
        public static int export_failure = 2131689551;
        public static int export_intro = 2131689552;
        public static int export_lost_payload = 2131689553;
        public static int export_partial = 2131689554;
        public static int export_passphrase_hint = 2131689555;
        public static int export_passphrase_mismatch = 2131689556;
        public static int export_passphrase_repeat_hint = 2131689557;
        public static int export_passphrase_too_short = 2131689558;
        public static int export_passphrase_warning = 2131689559;
        public static int export_save_file = 2131689560;
        public static int export_success = 2131689561;
        public static int export_title = 2131689562;
        public static int export_working = 2131689563;
        public static int inventory_explain = 2131689569;
        public static int inventory_fetch = 2131689570;
        public static int inventory_fetched = 2131689571;
        public static int inventory_missing = 2131689572;
        public static int inventory_state = 2131689573;
        public static int license_asset_missing = 2131689575;
        public static int license_dialog_close = 2131689576;
        public static int license_dialog_title = 2131689577;
        public static int main_action_ausgabe = 2131689594;
        public static int main_action_inventur = 2131689595;
        public static int main_action_ruecknahme = 2131689596;
        public static int main_connect_button = 2131689597;
        public static int main_connect_none = 2131689598;
        public static int main_connect_ok = 2131689599;
        public static int main_connect_saved_only = 2131689600;
        public static int main_connect_saved_unreachable = 2131689601;
        public static int main_connect_testing = 2131689602;
        public static int main_export = 2131689603;
        public static int main_export_hint = 2131689604;
        public static int main_license_button = 2131689605;
        public static int main_queue_persist_warning = 2131689606;
        public static int main_queue_summary = 2131689607;
        public static int main_show_queue = 2131689608;
        public static int main_subtitle = 2131689609;
        public static int main_title = 2131689610;
        public static int pair_done = 2131689695;
        public static int pair_hint = 2131689696;
        public static int pair_invalid_safe = 2131689697;
        public static int pair_not_a_connection_code = 2131689698;
        public static int pair_title = 2131689699;
        public static int queue_clear = 2131689705;
        public static int queue_clear_confirm_message = 2131689706;
        public static int queue_clear_confirm_title = 2131689707;
        public static int queue_count = 2131689708;
        public static int queue_delete = 2131689709;
        public static int queue_edit_hint = 2131689710;
        public static int queue_edit_note_title = 2131689711;
        public static int queue_edit_person_title = 2131689712;
        public static int queue_empty = 2131689713;
        public static int queue_fallback_key_warning = 2131689714;
        public static int queue_filter_all = 2131689715;
        public static int queue_filter_open = 2131689716;
        public static int queue_has_note = 2131689717;
        public static int queue_has_photo = 2131689718;
        public static int queue_load_error = 2131689719;
        public static int queue_no_match = 2131689720;
        public static int queue_pending_summary = 2131689721;
        public static int queue_persist_error = 2131689722;
        public static int queue_row_exported = 2131689723;
        public static int queue_row_format = 2131689724;
        public static int queue_search_hint = 2131689725;
        public static int queue_sort_code = 2131689726;
        public static int queue_sort_newest = 2131689727;
        public static int queue_sort_oldest = 2131689728;
        public static int queue_title = 2131689729;
        public static int result_fetch = 2131689730;
        public static int result_none = 2131689731;
        public static int result_summary = 2131689732;
        public static int save = 2131689733;
        public static int scan_added = 2131689734;
        public static int scan_ambiguous_identifier = 2131689735;
        public static int scan_append_failed = 2131689736;
        public static int scan_camera_error = 2131689737;
        public static int scan_camera_permission_denied = 2131689738;
        public static int scan_camera_permission_rationale = 2131689739;
        public static int scan_done = 2131689740;
        public static int scan_duplicate = 2131689741;
        public static int scan_invalid_identifier = 2131689742;
        public static int scan_known_item = 2131689743;
        public static int scan_manual_add = 2131689744;
        public static int scan_manual_hint = 2131689745;
        public static int scan_nfc_disabled = 2131689746;
        public static int scan_nfc_hint = 2131689747;
        public static int scan_nfc_invalid = 2131689748;
        public static int scan_nfc_unavailable = 2131689749;
        public static int scan_no_inventory = 2131689750;
        public static int scan_note_disclaimer = 2131689751;
        public static int scan_note_hint = 2131689752;
        public static int scan_persist_warning = 2131689753;
        public static int scan_person_hint = 2131689754;
        public static int scan_person_required = 2131689755;
        public static int scan_photo = 2131689756;
        public static int scan_photo_failed = 2131689757;
        public static int scan_photo_needs_entry = 2131689758;
        public static int scan_photo_replaced = 2131689759;
        public static int scan_photo_saved = 2131689760;
        public static int scan_queue_full = 2131689761;
        public static int scan_session_count = 2131689762;
        public static int scan_start_hint = 2131689763;
        public static int scan_title_ausgabe = 2131689764;
        public static int scan_title_inventur = 2131689765;
        public static int scan_title_ruecknahme = 2131689766;
        public static int scan_torch_off = 2131689767;
        public static int scan_torch_on = 2131689768;
        public static int scan_unexpected_error = 2131689769;
        public static int scan_unknown_item = 2131689770;
        public static int scan_warn_issued = 2131689771;
        public static int scan_warn_not_issued = 2131689772;
        public static int scan_warn_not_ready = 2131689773;
        public static int wifi_code_hint = 2131689781;
        public static int wifi_heading = 2131689782;
        public static int wifi_host_hint = 2131689783;
        public static int wifi_intro = 2131689784;
        public static int wifi_note = 2131689785;
        public static int wifi_pair = 2131689786;
        public static int wifi_port_hint = 2131689787;
        public static int wifi_send = 2131689788;
        public static int wifi_sending = 2131689789;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_VelderiaScan = 2131755643;
        public static int Theme_VelderiaScan_Base = 2131755644;
        public static int Theme_VelderiaScan_Splash = 2131755645;
        public static int Widget_VelderiaScan_TextField = 2131756146;
        public static int Widget_VelderiaScan_TextField_Dropdown = 2131756147;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;
    }
}
