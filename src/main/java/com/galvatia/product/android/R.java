package com.galvatia.product.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020006;
        public static int auth_background = 0x7f020002;
        public static int dark_background = 0x7f020005;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_monochrome = 0x7f040007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int legal_accept = 0x7f0a0092;
        public static int legal_decline = 0x7f0a0093;
        public static int legal_network_required = 0x7f0a0094;
        public static int nav_characters = 0x7f0a010c;
        public static int nav_conversations = 0x7f0a010d;
        public static int nav_settings = 0x7f0a010e;
        public static int transcription_empty = 0x7f0a016f;
        public static int voice_cancel_hint = 0x7f0a0188;
        public static int voice_effective_default = 0x7f0a0189;
        public static int voice_follow_default = 0x7f0a018a;
        public static int voice_hold = 0x7f0a018b;
        public static int voice_preview = 0x7f0a018c;
        public static int voice_recording = 0x7f0a018d;
        public static int voice_reply_default = 0x7f0a018e;
        public static int voice_to_recording = 0x7f0a018f;
        public static int voice_to_text = 0x7f0a0190;
        public static int voice_transcribing = 0x7f0a0191;
        public static int back = 0x7f0a0027;
        public static int branch_main = 0x7f0a0028;
        public static int camera = 0x7f0a0030;
        public static int camera_denied_explanation = 0x7f0a0031;
        public static int camera_denied_title = 0x7f0a0032;
        public static int camera_incomplete = 0x7f0a0033;
        public static int camera_permission_explanation = 0x7f0a0034;
        public static int camera_permission_title = 0x7f0a0035;
        public static int cancel = 0x7f0a0036;
        public static int character_actions = 0x7f0a0037;
        public static int character_ai_completed = 0x7f0a0038;
        public static int character_ai_fill = 0x7f0a0039;
        public static int character_ai_name_required = 0x7f0a003a;
        public static int character_appearance = 0x7f0a003b;
        public static int character_examples = 0x7f0a003c;
        public static int character_name = 0x7f0a003d;
        public static int character_opening = 0x7f0a003e;
        public static int character_personality = 0x7f0a003f;
        public static int character_preferences = 0x7f0a0040;
        public static int character_read_failed = 0x7f0a0041;
        public static int character_relationship = 0x7f0a0042;
        public static int character_speech_style = 0x7f0a0043;
        public static int character_voice = 0x7f0a0044;
        public static int character_worldview = 0x7f0a0045;
        public static int characters_create_description = 0x7f0a0046;
        public static int characters_empty = 0x7f0a0047;
        public static int characters_loading = 0x7f0a0048;
        public static int characters_local_description = 0x7f0a0049;
        public static int chat_already_replying = 0x7f0a004a;
        public static int chat_input_hint = 0x7f0a004b;
        public static int chat_offline_description = 0x7f0a004c;
        public static int chat_replying = 0x7f0a004d;
        public static int chat_send = 0x7f0a004e;
        public static int chat_settings = 0x7f0a004f;
        public static int chat_stop = 0x7f0a0050;
        public static int chat_stop_failed = 0x7f0a0051;
        public static int chat_stopping = 0x7f0a0052;
        public static int close = 0x7f0a0054;
        public static int code_expired = 0x7f0a0057;
        public static int code_remaining = 0x7f0a0058;
        public static int confirm = 0x7f0a005a;
        public static int confirm_new_password = 0x7f0a005b;
        public static int confirm_password = 0x7f0a005c;
        public static int continue_action = 0x7f0a005d;
        public static int copy = 0x7f0a005f;
        public static int countdown_minutes = 0x7f0a0060;
        public static int countdown_seconds = 0x7f0a0061;
        public static int credential_storage_unavailable = 0x7f0a0065;
        public static int device = 0x7f0a007a;
        public static int device_last_seen = 0x7f0a007b;
        public static int edit_character = 0x7f0a0083;
        public static int gallery = 0x7f0a0084;
        public static int hide_password = 0x7f0a0085;
        public static int image_draft = 0x7f0a0086;
        public static int image_next = 0x7f0a0087;
        public static int image_number = 0x7f0a0088;
        public static int image_open_description = 0x7f0a0089;
        public static int image_previous = 0x7f0a008b;
        public static int image_preparation_failed = 0x7f0a008a;
        public static int image_read_failed = 0x7f0a008c;
        public static int image_reselect = 0x7f0a008d;
        public static int images_preparing = 0x7f0a008e;
        public static int install_update = 0x7f0a0091;
        public static int legal_title = 0x7f0a0095;
        public static int load_older_messages = 0x7f0a009f;
        public static int loading = 0x7f0a00a0;
        public static int login_required = 0x7f0a00a1;
        public static int memory = 0x7f0a00ea;
        public static int memory_known_facts = 0x7f0a00f2;
        public static int memory_resonance = 0x7f0a00f9;
        public static int memory_stage_progress = 0x7f0a00fb;
        public static int message_actions = 0x7f0a0105;
        public static int microphone_denied_explanation = 0x7f0a0106;
        public static int microphone_denied_title = 0x7f0a0107;
        public static int send_code = 0x7f0a0147;
        public static int refresh = 0x7f0a0130;
        public static int new_password = 0x7f0a0110;
        public static int proactive_notifications_denied = 0x7f0a0120;
        public static int proactive_notifications_off = 0x7f0a0121;
        public static int proactive_notifications_on = 0x7f0a0122;
        public static int proactive_policy_failed = 0x7f0a0123;
        public static int proactive_policy_loading = 0x7f0a0124;
        public static int proactive_policy_off = 0x7f0a0125;
        public static int proactive_policy_on = 0x7f0a0126;
        public static int proactive_policy_unavailable = 0x7f0a0127;
        public static int proactive_section = 0x7f0a0128;
        public static int proactive_section_hint = 0x7f0a0129;
        public static int relationship_mode = 0x7f0a0132;
        public static int relationship_mode_natural = 0x7f0a0133;
        public static int relationship_mode_off = 0x7f0a0134;
        public static int relationship_mode_strict = 0x7f0a0135;
        public static int relationship_stage = 0x7f0a0136;
        public static int remove_image = 0x7f0a0137;
        public static int resend_code = 0x7f0a0138;
        public static int reset_password = 0x7f0a0139;
        public static int response_auto = 0x7f0a013a;
        public static int response_length = 0x7f0a013b;
        public static int response_long = 0x7f0a013c;
        public static int response_short = 0x7f0a013d;
        public static int response_standard = 0x7f0a013e;
        public static int retry = 0x7f0a013f;
        public static int revoke = 0x7f0a0140;
        public static int revoke_confirm_body = 0x7f0a0141;
        public static int revoke_device_warning = 0x7f0a0142;
        public static int save = 0x7f0a0143;
        public static int saving = 0x7f0a0144;
        public static int scan_pairing_code = 0x7f0a0145;
        public static int sending = 0x7f0a0148;
        public static int session_invalid = 0x7f0a0149;
        public static int show_password = 0x7f0a014a;
        public static int six_digit_code = 0x7f0a014b;
        public static int speech_error = 0x7f0a014d;
        public static int speech_play = 0x7f0a014e;
        public static int speech_preparing_stop = 0x7f0a014f;
        public static int speech_read = 0x7f0a0150;
        public static int speech_stop = 0x7f0a0151;
        public static int speech_synthesizing_stop = 0x7f0a0152;
        public static int sync = 0x7f0a0158;
        public static int sync_bootstrap_description = 0x7f0a0159;
        public static int sync_complete = 0x7f0a015a;
        public static int sync_connect = 0x7f0a015b;
        public static int sync_connected = 0x7f0a015c;
        public static int sync_failed = 0x7f0a015d;
        public static int sync_gap = 0x7f0a015e;
        public static int sync_gap_description = 0x7f0a015f;
        public static int sync_last_time = 0x7f0a0160;
        public static int sync_not_paired = 0x7f0a0161;
        public static int sync_now = 0x7f0a0162;
        public static int sync_offline = 0x7f0a0163;
        public static int sync_paired = 0x7f0a0164;
        public static int sync_paired_description = 0x7f0a0165;
        public static int sync_pending_count = 0x7f0a0166;
        public static int sync_scan_prompt = 0x7f0a0167;
        public static int sync_unpaired_description = 0x7f0a0168;
        public static int terms = 0x7f0a016b;
        public static int today_usage = 0x7f0a016c;
        public static int unpair = 0x7f0a0170;
        public static int unpair_confirm = 0x7f0a0171;
        public static int unpair_description = 0x7f0a0172;
        public static int unpair_reconnect = 0x7f0a0173;
        public static int unpair_title = 0x7f0a0174;
        public static int unpaired = 0x7f0a0175;
        public static int update = 0x7f0a0176;
        public static int update_check = 0x7f0a0177;
        public static int update_checking = 0x7f0a0178;
        public static int update_current = 0x7f0a0179;
        public static int update_download_install = 0x7f0a017a;
        public static int update_download_permission = 0x7f0a017b;
        public static int update_downloading = 0x7f0a017c;
        public static int update_install_description = 0x7f0a017d;
        public static int update_install_permission = 0x7f0a017e;
        public static int update_installer_failed = 0x7f0a017f;
        public static int update_installer_opened = 0x7f0a0180;
        public static int update_new_version = 0x7f0a0181;
        public static int update_package_size = 0x7f0a0182;
        public static int update_progress = 0x7f0a0183;
        public static int usage_left = 0x7f0a0184;
        public static int usage_loading = 0x7f0a0185;
        public static int usage_remaining = 0x7f0a0186;
        public static int usage_used_total = 0x7f0a0187;
        public static int web_search = 0x7f0a0192;
        public static int web_search_description = 0x7f0a0193;
        public static int web_search_enabled_hint = 0x7f0a0194;
        public static int web_search_on = 0x7f0a0195;
        public static int choose_character = 0x7f0a0053;
        public static int account_code_sent = 0x7f0a0000;
        public static int account_connecting = 0x7f0a0001;
        public static int account_security = 0x7f0a0002;
        public static int action_auto = 0x7f0a0003;
        public static int action_light = 0x7f0a0004;
        public static int action_off = 0x7f0a0005;
        public static int action_rich = 0x7f0a0006;
        public static int action_style = 0x7f0a0007;
        public static int ai_settings = 0x7f0a0008;
        public static int ai_settings_hint = 0x7f0a0009;
        public static int app_name = 0x7f0a000d;
        public static int app_version = 0x7f0a000e;
        public static int attachments_add = 0x7f0a000f;
        public static int attachments_close = 0x7f0a0010;
        public static int auth_back_to_login = 0x7f0a0011;
        public static int auth_code = 0x7f0a0012;
        public static int auth_code_delivery_hint = 0x7f0a0013;
        public static int auth_code_validity = 0x7f0a0014;
        public static int auth_confirm_login = 0x7f0a0015;
        public static int auth_email = 0x7f0a0016;
        public static int auth_forgot_password = 0x7f0a0017;
        public static int auth_login = 0x7f0a0018;
        public static int auth_new_password = 0x7f0a0019;
        public static int auth_password = 0x7f0a001a;
        public static int auth_register = 0x7f0a001b;
        public static int auth_register_hint = 0x7f0a001c;
        public static int auth_resend_email = 0x7f0a001d;
        public static int auth_reset = 0x7f0a001e;
        public static int auth_reset_hint = 0x7f0a001f;
        public static int auth_send_reset_code = 0x7f0a0020;
        public static int auth_tagline = 0x7f0a0021;
        public static int auth_verify_device = 0x7f0a0022;
        public static int auth_verify_device_hint = 0x7f0a0023;
        public static int auth_verify_email = 0x7f0a0024;
        public static int auth_verify_email_hint = 0x7f0a0025;
        public static int auth_welcome = 0x7f0a0026;
        public static int code_resend_cooldown = 0x7f0a0059;
        public static int conversations_empty = 0x7f0a005e;
        public static int create_another_character = 0x7f0a0062;
        public static int create_character = 0x7f0a0063;
        public static int credential_storage_help = 0x7f0a0064;
        public static int current_device = 0x7f0a0066;
        public static int delete_account = 0x7f0a006a;
        public static int delete_account_busy = 0x7f0a006b;
        public static int delete_account_confirm = 0x7f0a006c;
        public static int delete_account_confirm_code = 0x7f0a006d;
        public static int delete_account_confirm_warning = 0x7f0a006e;
        public static int delete_account_send_code = 0x7f0a006f;
        public static int delete_account_title = 0x7f0a0070;
        public static int delete_account_warning = 0x7f0a0071;
        public static int delete_action = 0x7f0a0072;
        public static int delete_busy = 0x7f0a0073;
        public static int delete_character = 0x7f0a0074;
        public static int delete_character_title = 0x7f0a0075;
        public static int delete_character_warning = 0x7f0a0076;
        public static int delete_failed = 0x7f0a0077;
        public static int delete_memory = 0x7f0a0078;
        public static int deleted_cleanup_failed = 0x7f0a0079;
        public static int device_revoke_title = 0x7f0a007c;
        public static int device_revoked = 0x7f0a007d;
        public static int device_revoking = 0x7f0a007e;
        public static int devices = 0x7f0a007f;
        public static int devices_empty = 0x7f0a0080;
        public static int devices_loading = 0x7f0a0081;
        public static int logout = 0x7f0a00a2;
        public static int logout_all = 0x7f0a00a3;
        public static int logout_all_body = 0x7f0a00a4;
        public static int logout_all_title = 0x7f0a00a5;
        public static int logout_body = 0x7f0a00a6;
        public static int logout_title = 0x7f0a00a7;
        public static int memory_about_you = 0x7f0a00eb;
        public static int memory_dislikes = 0x7f0a00ec;
        public static int memory_empty = 0x7f0a00ed;
        public static int memory_episodic_count = 0x7f0a00ee;
        public static int memory_important = 0x7f0a00ef;
        public static int memory_impression_feel = 0x7f0a00f0;
        public static int memory_inside_joke = 0x7f0a00f1;
        public static int memory_milestone = 0x7f0a00f3;
        public static int memory_name = 0x7f0a00f4;
        public static int memory_notes = 0x7f0a00f5;
        public static int memory_preferences = 0x7f0a00f6;
        public static int memory_recent = 0x7f0a00f7;
        public static int memory_relationship_stage = 0x7f0a00f8;
        public static int memory_shared_world = 0x7f0a00fa;
        public static int memory_tab_episodic = 0x7f0a00fc;
        public static int memory_tab_impression = 0x7f0a00fd;
        public static int memory_tab_overview = 0x7f0a00fe;
        public static int memory_tab_profile = 0x7f0a00ff;
        public static int memory_theme = 0x7f0a0100;
        public static int memory_total_conversations = 0x7f0a0101;
        public static int memory_traits = 0x7f0a0102;
        public static int memory_trust = 0x7f0a0103;
        public static int memory_working_turns = 0x7f0a0104;
        public static int microphone_permission_explanation = 0x7f0a0108;
        public static int microphone_permission_title = 0x7f0a0109;
        public static int mobile_chat = 0x7f0a010a;
        public static int my_characters = 0x7f0a010b;
        public static int offline = 0x7f0a0112;
        public static int offline_read_only = 0x7f0a0113;
        public static int open = 0x7f0a0114;
        public static int open_settings = 0x7f0a0115;
        public static int password_hint = 0x7f0a0116;
        public static int persona_mode = 0x7f0a0117;
        public static int persona_relaxed = 0x7f0a0118;
        public static int persona_strict = 0x7f0a0119;
        public static int privacy = 0x7f0a011a;
        public static int proactive_channel_description = 0x7f0a011b;
        public static int proactive_channel_name = 0x7f0a011c;
        public static int proactive_enabled = 0x7f0a011d;
        public static int proactive_notification_title = 0x7f0a011e;
        public static int proactive_notifications = 0x7f0a011f;
        public static int read_failed = 0x7f0a012c;
        public static int read_network_error = 0x7f0a012d;
        public static int read_replies = 0x7f0a012e;
        public static int recording_start_failed = 0x7f0a012f;
        public static int regenerate_in_new_branch = 0x7f0a0131;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Tapestry = 0x7f0b0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;

        private xml() {
        }
    }
}
