package com.zalvefen.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090004;
        public static int accessibility_label = 0x7f090001;
        public static int accessibility_desc = 0x7f090000;
        public static int accessibility_summary = 0x7f090002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_full = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_stat_milky = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        public static int milk = 0x7f020007;
        public static int ink = 0x7f020006;
        public static int cream = 0x7f020004;
        public static int ic_launcher_bg = 0x7f020005;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }
}
