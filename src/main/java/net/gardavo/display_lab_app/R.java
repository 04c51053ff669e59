package net.gardavo.display_lab_app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034225;
        public static int kLightGreenColor = 2131034226;
        public static int primary = 2131034908;

        private color() {
        }
    }

    public static final class drawable {
        public static int background = 2131165305;
        public static int banner = 2131165306;
        public static int ic_launcher = 2131165353;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_notification = 2131165363;
        public static int launch_background = 2131165366;
        public static int splash = 2131165491;
        public static int tv_banner = 2131165495;
        public static int tv_ic_launcher = 2131165496;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int tv_banner = 2131623937;
        public static int tv_ic_launcher = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int default_web_client_id = 2131820615;
        public static int gcm_defaultSenderId = 2131820627;
        public static int google_api_key = 2131820628;
        public static int google_app_id = 2131820629;
        public static int google_crash_reporting_api_key = 2131820630;
        public static int google_storage_bucket = 2131820631;
        public static int project_id = 2131820781;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131886375;
        public static int NormalTheme = 2131886396;

        private style() {
        }
    }
}
