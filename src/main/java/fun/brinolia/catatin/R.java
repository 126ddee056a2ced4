package fun.brinolia.catatin;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034174;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165292;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int backup_download_blocked = 2131558429;
        public static int backup_download_failed = 2131558430;
        public static int backup_download_sign_in = 2131558431;
        public static int backup_download_started = 2131558432;
        public static int backup_download_title = 2131558433;
        public static int browser_unavailable = 2131558434;
        public static int connection_error = 2131558453;
        public static int external_blocked = 2131558454;
        public static int file_picker_unavailable = 2131558455;
        public static int more_options = 2131558456;
        public static int open_browser = 2131558457;
        public static int print_failed = 2131558458;
        public static int print_report = 2131558459;
        public static int refresh = 2131558460;
        public static int renderer_error = 2131558461;
        public static int retry = 2131558462;
        public static int security_error = 2131558464;
        public static int server_error = 2131558465;
        public static int unsafe_page = 2131558467;
    }

    public static final class style {
        private style() {}

        public static int Theme_CatatIn = 2131624202;
        public static int Theme_CatatIn_Light = 2131624203;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
