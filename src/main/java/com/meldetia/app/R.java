package com.meldetia.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int capacitor_bridge_layout_main = 0x7f0b001e;

        private layout() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070061;
        public static int player_icon_foreground = 0x7f070070;
        public static int splash = 0x7f070071;
        public static int ic_launcher_background = 0x7f070060;

        private drawable() {}
    }

    public static final class id {
        public static int webview = 0x7f0800bf;

        private id() {}
    }

    public static final class color {
        public static int statify_launch_background = 0x7f050055;
        public static int ic_launcher_background = 0x7f050038;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int title_activity_main = 0x7f0d002c;
        public static int package_name = 0x7f0d0029;
        public static int custom_url_scheme = 0x7f0d0027;
        public static int app_name = 0x7f0d001f;

        private string() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme = 0x7f0e0005;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f100001;
        public static int file_paths = 0x7f100003;
        public static int update_paths = 0x7f100004;
        public static int data_extraction_rules = 0x7f100002;
        public static int backup_rules = 0x7f100000;

        private xml() {}
    }
}
