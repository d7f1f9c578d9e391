package com.renrolio.idiytlibrary;

public final class R {

    private R() {
    }

    public static final class string {
        public static int connect_service_failure = 2131886211;
        public static int dialog_text_delete = 2131886219;
        public static int dialog_text_exit = 2131886220;
        public static int dialog_text_inputitem = 2131886221;
        public static int get_data_from_net_failure = 2131886229;
        public static int network_disconnect = 2131886616;
        public static int network_unavailable = 2131886617;
        public static int service_error_retry = 2131886786;
        public static int tip_title_error = 2131886819;
        public static int token_rz_faild = 2131886823;

        private string() {
        }
    }

    public static final class drawable {
        public static int bg_auth_card = 2131165307;
        public static int icon_warning = 2131165428;
        public static int xutil_bg_black_circular_10 = 2131165532;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_auth = 2131427357;
        public static int xutil_layout_toast = 2131427523;

        private layout() {
        }
    }

    public static final class id {
        public static int imageView = 2131231122;
        public static int textView = 2131231488;
        public static int tv_info = 2131231552;

        private id() {
        }
    }
}
