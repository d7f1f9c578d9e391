package com.renrolio.printerlibrary;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_bluetooth = 2131165341;
        public static int back = 2131165306;
    }

    public static final class id {
        private id() {
        }

        public static int titleBar = 2131231500;
        public static int activity_bluetooth_search_list = 2131230822;
        public static int buton_search = 2131230942;
        public static int tab_searched_device = 2131231466;
        public static int tab_paired_device = 2131231465;
        public static int activity_bluetooth_paired_list = 2131230821;
        public static int item_bluetooth_device_conn_status = 2131231136;
        public static int item_bluetooth_device_info = 2131231137;
        public static int button_disconnect = 2131230944;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_bluetooth_selector = 2131427360;
        public static int item_bluetooth_device = 2131427436;
    }

    public static final class string {
        private string() {
        }

        public static int bluetooth_device = 2131886181;
        public static int bluetooth_not_support = 2131886182;
        public static int bluetooth_off_alert = 2131886183;
        public static int connect_failure = 2131886210;
        public static int connect_success = 2131886212;
        public static int connecting = 2131886213;
        public static int paired_device = 2131886684;
        public static int printer_disconnect = 2131886737;
        public static int search_bluetooth = 2131886757;
        public static int searched_device = 2131886760;
    }
}
