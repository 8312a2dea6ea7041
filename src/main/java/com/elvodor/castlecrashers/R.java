package com.elvodor.castlecrashers;

public final class R {
    private R() {}

    public static final class drawable {
        // aapt always puts attr at type 1, so drawable comes after the pinned types (public.xml).
        public static int ic_launcher_background = 0x7f060000;
        public static int ic_launcher_foreground = 0x7f060001;
        private drawable() {}
    }

    public static final class font {
        public static int lilita_one = 0x7f020000;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        private mipmap() {}
    }

    public static final class string {
        public static int about_text = 0x7f040000;
        public static int all_settings_hint = 0x7f040001;
        public static int all_settings_text = 0x7f040002;
        public static int app_subtitle = 0x7f040003;
        public static int app_version = 0x7f040004;
        public static int aspect = 0x7f040005;
        public static int aspect_fill = 0x7f040006;
        public static int aspect_original = 0x7f040007;
        public static int btn_import = 0x7f040008;
        public static int btn_install_dlc = 0x7f040009;
        public static int btn_reimport = 0x7f04000a;
        public static int cancel = 0x7f04000b;
        public static int cap60 = 0x7f04000c;
        public static int card_about_port = 0x7f04000d;
        public static int card_achievements = 0x7f04000e;
        public static int card_all_settings = 0x7f04000f;
        public static int card_audio = 0x7f040010;
        public static int card_config_file = 0x7f040011;
        public static int card_coop = 0x7f040012;
        public static int card_copy = 0x7f040013;
        public static int card_credits = 0x7f040014;
        public static int card_data = 0x7f040015;
        public static int card_dlc = 0x7f040016;
        public static int card_driver = 0x7f040017;
        public static int card_gamepads = 0x7f040018;
        public static int card_image = 0x7f040019;
        public static int card_language = 0x7f04001a;
        public static int card_logs = 0x7f04001b;
        public static int card_power = 0x7f04001c;
        public static int card_tips = 0x7f04001d;
        public static int card_touch = 0x7f04001e;
        public static int chip_default = 0x7f04001f;
        public static int chip_not_imported = 0x7f040020;
        public static int chip_restart = 0x7f040021;
        public static int chip_verified = 0x7f040022;
        public static int config_file_text = 0x7f040023;
        public static int coop_order = 0x7f040024;
        public static int coop_text = 0x7f040025;
        public static int copy_missing = 0x7f040026;
        public static int copy_ready = 0x7f040027;
        public static int cpu_diag = 0x7f040028;
        public static int credits_text = 0x7f040029;
        public static int dlc_done = 0x7f04002a;
        public static int dlc_empty = 0x7f04002b;
        public static int dlc_failed = 0x7f04002c;
        public static int dlc_installed_header = 0x7f04002d;
        public static int dlc_pending = 0x7f04002e;
        public static int dlc_ready = 0x7f04002f;
        public static int done = 0x7f040030;
        public static int driver_hint = 0x7f040031;
        public static int driver_install = 0x7f040032;
        public static int driver_installed = 0x7f040033;
        public static int driver_intro = 0x7f040034;
        public static int driver_non_adreno = 0x7f040035;
        public static int driver_remove_title = 0x7f040036;
        public static int driver_system = 0x7f040037;
        public static int edit_hint = 0x7f040038;
        public static int edit_layout = 0x7f040039;
        public static int editor_help = 0x7f04003a;
        public static int empty_tap_edit = 0x7f04003b;
        public static int err_config_too_big = 0x7f04003c;
        public static int err_core_mismatch = 0x7f04003d;
        public static int err_core_missing = 0x7f04003e;
        public static int err_dlc_not_cc = 0x7f04003f;
        public static int err_dlc_too_big = 0x7f040040;
        public static int err_driver_bad_meta = 0x7f040041;
        public static int err_driver_no_lib = 0x7f040042;
        public static int err_driver_no_meta = 0x7f040043;
        public static int err_file_too_big = 0x7f040044;
        public static int err_not_cc = 0x7f040045;
        public static int err_not_dlc = 0x7f040046;
        public static int err_not_game_pkg = 0x7f040047;
        public static int err_open_file = 0x7f040048;
        public static int error_title = 0x7f040049;
        public static int extracting = 0x7f04004a;
        public static int gamepads_none = 0x7f04004b;
        public static int gpu_label = 0x7f04004c;
        public static int gpu_unknown = 0x7f04004d;
        public static int haptics = 0x7f04004e;
        public static int hint_gamepad = 0x7f04004f;
        public static int hint_import = 0x7f040050;
        public static int hint_touch = 0x7f040051;
        public static int import_result = 0x7f040052;
        public static int import_settings = 0x7f040053;
        public static int internal_res = 0x7f040054;
        public static int invalid_line_msg = 0x7f040055;
        public static int invalid_line_title = 0x7f040056;
        public static int lang_en = 0x7f040057;
        public static int lang_pt = 0x7f040058;
        public static int lang_system = 0x7f040059;
        public static int logs_text = 0x7f04005a;
        public static int mode_always = 0x7f04005b;
        public static int mode_auto = 0x7f04005c;
        public static int mode_never = 0x7f04005d;
        public static int more_options = 0x7f04005e;
        public static int mute = 0x7f04005f;
        public static int no_options = 0x7f040060;
        public static int off = 0x7f040061;
        public static int ok = 0x7f040062;
        public static int on = 0x7f040063;
        public static int opacity = 0x7f040064;
        public static int open_all_settings = 0x7f040065;
        public static int play = 0x7f040066;
        public static int player_n = 0x7f040067;
        public static int reading_package = 0x7f040068;
        public static int remove = 0x7f040069;
        public static int remove_game = 0x7f04006a;
        public static int remove_game_msg = 0x7f04006b;
        public static int remove_game_title = 0x7f04006c;
        public static int res_hint = 0x7f04006d;
        public static int restore_default = 0x7f04006e;
        public static int save = 0x7f04006f;
        public static int save_failed = 0x7f040070;
        public static int search_hint = 0x7f040071;
        public static int settings_imported = 0x7f040072;
        public static int settings_saved = 0x7f040073;
        public static int show_fps = 0x7f040074;
        public static int size = 0x7f040075;
        public static int sustained = 0x7f040076;
        public static int tab_about = 0x7f040077;
        public static int tab_advanced = 0x7f040078;
        public static int tab_controls = 0x7f040079;
        public static int tab_home = 0x7f04007a;
        public static int tab_video = 0x7f04007b;
        public static int text_editor = 0x7f04007c;
        public static int tips_text = 0x7f04007d;
        public static int touch_auto_hint = 0x7f04007e;
        public static int touch_when = 0x7f04007f;
        private string() {}
    }

    public static final class xml {
        /** Per-app language support. */
        public static int locales_config = 0x7f050000;
        private xml() {}
    }
}
