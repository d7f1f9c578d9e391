package com.qs.qs601printersdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {
    }

    public static final class color {
        //主色调
        public static int colorPrimary = 2131034164;
        //深色主色调
        public static int colorPrimaryDark = 2131034165;
        //强调色
        public static int colorAccent = 2131034159;

        private color() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 2131099794;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int demo = 2131165330;
        public static int ic_launcher_foreground = 2131165367;
        public static int ic_launcher_background = 2131165366;
        public static int ic_scan_hint = 2131165384;
        public static int print_icon = 2131165502;
        public static int progressbar_color = 2131165503;
        public static int progressnar_color = 2131165504;
        public static int test1 = 2131165505;
        public static int test3 = 2131165506;
        public static int write = 2131165531;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int beep = 2131820544;//蜂鸣
        public static int xindian58 = 2131820547;
        public static int pt58_601_9031 = 2131820545;

        private raw() {
        }
    }

    public static final class string {
        public static int action_settings = 2131886107;
        public static int app_name = 2131886110;
        public static int no_paper = 2131886618;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951629;
        public static int AppTheme_AppBarOverlay = 2131951630;
        public static int AppTheme_NoActionBar = 2131951631;
        public static int AppTheme_PopupOverlay = 2131951632;

        private style() {
        }
    }

    public static final class id {
        public static int action_settings = 2131230817;
        public static int activity_scan = 2131230824;
        public static int btn_printBarcode = 2131230907;
        public static int btn_printImage = 2131230908;
        public static int btn_printQRcode = 2131230909;
        public static int btn_printSelf = 2131230910;
        public static int btn_printText = 2131230911;
        public static int btn_scan1 = 2131230926;
        //更新按钮
        public static int btn_update = 2131230937;
        public static int device_img = 2131231000;
        public static int ivScanHint = 2131231141;
        public static int menage_et = 2131231202;
        public static int paper_30_height = 2131231285;
        public static int paper_30_width = 2131231286;
        public static int paper_40_height = 2131231287;
        public static int paper_40_width = 2131231288;
        public static int paper_52_width = 2131231289;
        public static int paper_height = 2131231290;
        public static int paper_width = 2131231291;
        public static int rbtn1 = 2131231322;
        public static int rbtn2 = 2131231323;
        public static int rg = 2131231331;
        public static int rootLayout = 2131231339;
        public static int tv = 2131231519;
        public static int tvHint = 2131231520;
        //更新
        public static int update = 2131231650;
        //进度条
        public static int pb_download = 2131231301;
        //显示下载状态
        public static int tv_download_state = 2131231543;
        //发送更新数据
        public static int send_update = 2131231402;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427377;
        public static int activity_scan_print = 2131427382;
        public static int content_main = 2131427393;
        public static int activity_update = 2131427389;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131558406;

        private menu() {
        }
    }
}
