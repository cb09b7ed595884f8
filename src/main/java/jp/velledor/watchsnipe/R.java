package jp.velledor.watchsnipe;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_bg = 2131034207;
        private color() {}
    }
    public static final class drawable {
        public static int ic_stat = 2131165336;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }
    public static final class style {
        public static int Theme_WatchSnipe = 2131755636;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        private xml() {}
    }
}
