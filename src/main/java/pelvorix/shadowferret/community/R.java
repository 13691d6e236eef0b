package pelvorix.shadowferret.community;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int btn_back = 2131689510;
        public static int btn_cancel = 2131689511;
        public static int btn_connect = 2131689512;
        public static int btn_disconnect = 2131689513;
        public static int btn_ok = 2131689514;
        public static int btn_save = 2131689515;
        public static int btn_settings = 2131689516;
        public static int dialog_settings_incomplete_msg = 2131689532;
        public static int dialog_settings_incomplete_title = 2131689533;
        public static int label_dns = 2131689545;
        public static int label_dns_protection = 2131689546;
        public static int label_dns_secondary = 2131689547;
        public static int label_download = 2131689548;
        public static int label_host = 2131689549;
        public static int label_live_traffic = 2131689550;
        public static int label_no_server = 2131689551;
        public static int label_password = 2131689552;
        public static int label_port = 2131689553;
        public static int label_upload = 2131689554;
        public static int label_username = 2131689555;
        public static int log_net_offline = 2131689556;
        public static int log_net_online = 2131689557;
        public static int log_ssh_active = 2131689558;
        public static int log_ssh_auth = 2131689559;
        public static int log_ssh_auth_failed = 2131689560;
        public static int log_ssh_auth_success = 2131689561;
        public static int log_ssh_connecting = 2131689562;
        public static int log_ssh_established = 2131689563;
        public static int log_ssh_init = 2131689564;
        public static int log_ssh_socks_start = 2131689565;
        public static int log_ssh_stopped = 2131689566;
        public static int log_ssh_stopping = 2131689567;
        public static int log_ssh_unknown_error = 2131689568;
        public static int notification_content = 2131689737;
        public static int notification_title = 2131689738;
        public static int settings_title = 2131689751;
        public static int status_connected = 2131689759;
        public static int status_connecting = 2131689760;
        public static int status_disconnected = 2131689761;
        public static int status_error = 2131689762;
        public static int status_label = 2131689763;
        public static int vpn_session_name = 2131689769;

        private string() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034842;
        public static int purple_500 = 2131034843;
        public static int purple_700 = 2131034844;
        public static int teal_200 = 2131034857;
        public static int teal_700 = 2131034858;
        public static int white = 2131034863;

        private color() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_notification = 2131165339;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_ShadowFerret = 2131755637;

        private style() {
        }
    }
}
