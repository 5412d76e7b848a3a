package uk.zenmetia.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0b0016;
        public static int menu_open = 0x7f0b00aa;
        public static int menu_connect = 0x7f0b00a8;
        public static int menu_disconnect = 0x7f0b00a9;
        public static int menu_quit = 0x7f0b00ab;
        public static int status_off = 0x7f0b00ef;
        public static int status_connecting = 0x7f0b00ed;
        public static int status_on = 0x7f0b00f0;
        public static int status_error = 0x7f0b00ee;
        public static int notif_channel = 0x7f0b00af;
        public static int sign_in = 0x7f0b00dd;
        public static int other_account = 0x7f0b00b3;
        public static int sign_out = 0x7f0b00e1;
        public static int invite_title = 0x7f0b005a;
        public static int invite_lead = 0x7f0b0057;
        public static int invite_hint = 0x7f0b0055;
        public static int trial_button = 0x7f0b0103;
        public static int trial_lead = 0x7f0b0104;
        public static int get_link = 0x7f0b004c;
        public static int link_sent = 0x7f0b0064;
        public static int open_tg = 0x7f0b00b1;
        public static int scan_hint = 0x7f0b00cc;
        public static int set_journal = 0x7f0b00d5;
        public static int set_language = 0x7f0b00d6;
        public static int renew_cabinet = 0x7f0b00bc;
        public static int have_invite = 0x7f0b0051;
        public static int share = 0x7f0b00d9;
        public static int slots_title = 0x7f0b00e3;
        public static int slots_lead = 0x7f0b00e2;
        public static int expired_title = 0x7f0b0048;
        public static int expired_lead = 0x7f0b0046;
        public static int expired_title_trial = 0x7f0b0049;
        public static int days_left_word = 0x7f0b003c;
        public static int expired_renew_lead = 0x7f0b0047;
        public static int apps_pick_hint = 0x7f0b001d;
        public static int journal_open = 0x7f0b005e;
        public static int journal_clear = 0x7f0b005b;
        public static int invite_note = 0x7f0b0058;
        public static int invite_switch = 0x7f0b0059;
        public static int invite_join = 0x7f0b0056;
        public static int invite_cancel = 0x7f0b0054;
        public static int this_device = 0x7f0b0100;
        public static int sub_until = 0x7f0b00f4;
        public static int plan_none = 0x7f0b00b4;
        public static int plan_paid = 0x7f0b00b5;
        public static int sub_active = 0x7f0b00f1;
        public static int sub_over = 0x7f0b00f3;
        public static int accent_lavender = 0x7f0b0002;
        public static int accent_cherry = 0x7f0b0001;
        public static int accent_ultra = 0x7f0b0008;
        public static int accent_rose = 0x7f0b0004;
        public static int accent_blue = 0x7f0b0000;
        public static int accent_titan = 0x7f0b0007;
        public static int accent_sunset = 0x7f0b0006;
        public static int lang_system = 0x7f0b0063;
        public static int journal_share = 0x7f0b005f;
        public static int journal_subject = 0x7f0b0060;
        public static int take = 0x7f0b00f7;
        public static int disconnect_device = 0x7f0b003f;
        public static int back = 0x7f0b0021;
        public static int access_online = 0x7f0b000c;
        public static int access_free = 0x7f0b0009;
        public static int access_used = 0x7f0b000e;
        public static int access_n = 0x7f0b000b;
        public static int access_this = 0x7f0b000d;
        public static int access_invited = 0x7f0b000a;
        public static int label_title = 0x7f0b0062;
        public static int label_hint = 0x7f0b0061;
        public static int unbind = 0x7f0b0105;
        public static int unbind_text = 0x7f0b0106;
        public static int take_text = 0x7f0b00f8;
        public static int caption_auto_nopick = 0x7f0b0032;
        public static int report_title = 0x7f0b00c9;
        public static int report_what = 0x7f0b00ca;
        public static int report_email = 0x7f0b00c0;
        public static int report_journal = 0x7f0b00c2;
        public static int report_state = 0x7f0b00c8;
        public static int report_row = 0x7f0b00c6;
        public static int report_locations = 0x7f0b00c4;
        public static int report_app = 0x7f0b00bd;
        public static int report_hint = 0x7f0b00c1;
        public static int report_lead = 0x7f0b00c3;
        public static int report_sent = 0x7f0b00c7;
        public static int report_copy = 0x7f0b00bf;
        public static int report_copied = 0x7f0b00be;
        public static int accent_note = 0x7f0b0003;
        public static int accent_sea = 0x7f0b0005;
        public static int accesses_info = 0x7f0b000f;
        public static int accesses_lead = 0x7f0b0010;
        public static int accesses_open = 0x7f0b0011;
        public static int account_guest = 0x7f0b0012;
        public static int apps_all = 0x7f0b0017;
        public static int apps_all_hint = 0x7f0b0018;
        public static int apps_all_short = 0x7f0b0019;
        public static int apps_count = 0x7f0b001a;
        public static int apps_loading = 0x7f0b001b;
        public static int apps_none_hint = 0x7f0b001c;
        public static int apps_search = 0x7f0b001e;
        public static int auto = 0x7f0b001f;
        public static int auto_pick = 0x7f0b0020;
        public static int bg_on = 0x7f0b0022;
        public static int bg_pick = 0x7f0b0023;
        public static int bg_remove = 0x7f0b0024;
        public static int btn_boat = 0x7f0b0025;
        public static int btn_circle = 0x7f0b0026;
        public static int btn_drop = 0x7f0b0027;
        public static int btn_heart = 0x7f0b0028;
        public static int cancel = 0x7f0b0030;
        public static int caption_auto = 0x7f0b0031;
        public static int caption_country = 0x7f0b0033;
        public static int caption_disconnect = 0x7f0b0034;
        public static int change_email = 0x7f0b0035;
        public static int code_hint = 0x7f0b0038;
        public static int code_lead = 0x7f0b0039;
        public static int copied = 0x7f0b003a;
        public static int copy = 0x7f0b003b;
        public static int done = 0x7f0b0040;
        public static int drop_description = 0x7f0b0041;
        public static int drop_off = 0x7f0b0042;
        public static int drop_on = 0x7f0b0043;
        public static int email_hint = 0x7f0b0045;
        public static int full_country = 0x7f0b004a;
        public static int get_code = 0x7f0b004b;
        public static int grp_app = 0x7f0b004d;
        public static int grp_connection = 0x7f0b004e;
        public static int grp_look = 0x7f0b004f;
        public static int grp_subscription = 0x7f0b0050;
        public static int journal_empty = 0x7f0b005c;
        public static int journal_hint = 0x7f0b005d;
        public static int look_reset = 0x7f0b0065;
        public static int ms = 0x7f0b00ac;
        public static int notif_on = 0x7f0b00b0;
        public static int or_divider = 0x7f0b00b2;
        public static int plan_trial = 0x7f0b00b6;
        public static int promo_apply = 0x7f0b00b7;
        public static int promo_link = 0x7f0b00b8;
        public static int promo_placeholder = 0x7f0b00b9;
        public static int report_privacy = 0x7f0b00c5;
        public static int save = 0x7f0b00cb;
        public static int send = 0x7f0b00ce;
        public static int set_accent = 0x7f0b00cf;
        public static int set_accesses = 0x7f0b00d0;
        public static int set_account = 0x7f0b00d1;
        public static int set_apps = 0x7f0b00d2;
        public static int set_background = 0x7f0b00d3;
        public static int set_button = 0x7f0b00d4;
        public static int set_theme = 0x7f0b00d7;
        public static int settings = 0x7f0b00d8;
        public static int share_continue = 0x7f0b00da;
        public static int share_replace = 0x7f0b00db;
        public static int share_subject = 0x7f0b00dc;
        public static int sign_in_expired = 0x7f0b00de;
        public static int sign_in_lead = 0x7f0b00df;
        public static int sign_in_lead_link = 0x7f0b00e0;
        public static int speed_down = 0x7f0b00e5;
        public static int speed_up = 0x7f0b00e6;
        public static int state_busy = 0x7f0b00e7;
        public static int state_full = 0x7f0b00e9;
        public static int sub_note_over = 0x7f0b00f2;
        public static int tg_sign_in = 0x7f0b00fa;
        public static int tg_sign_in_with = 0x7f0b00fb;
        public static int tg_wait_app = 0x7f0b00fc;
        public static int theme_dark = 0x7f0b00fd;
        public static int theme_light = 0x7f0b00fe;
        public static int theme_system = 0x7f0b00ff;

        private string() {}
    }

    public static final class plurals {
        public static int days_left = 0x7f0a0000;
        public static int days_left_tail = 0x7f0a0001;

        private plurals() {}
    }

    public static final class color {
        public static int ground = 0x7f020005;
        public static int blue = 0x7f020002;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_drop = 0x7f040008;
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int logo = 0x7f04000a;
        public static int logo_sea = 0x7f04000b;
        public static int ic_telegram = 0x7f040009;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class font {
        public static int manrope = 0x7f050002;
        public static int instrument_serif = 0x7f050000;
        public static int instrument_serif_italic = 0x7f050001;

        private font() {}
    }

    public static final class style {
        public static int Theme_ZenmeTia = 0x7f0c0009;

        private style() {}
    }

    public static final class xml {
        public static int share_paths = 0x7f0e0002;
        public static int network_security_config = 0x7f0e0001;
        public static int locales_config = 0x7f0e0000;

        private xml() {}
    }
}
