package com.fensavia.os.mqttdemo;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131035057;

        private color() {
        }
    }

    public static final class drawable {
        public static int background = 2131165306;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;

        private drawable() {
        }
    }

    public static final class id {
        public static int button = 2131230825;
        public static int button2 = 2131230826;
        public static int button3 = 2131230827;
        public static int edittext = 2131230903;
        public static int main = 2131230976;
        public static int richtext = 2131231102;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_ApkLoaderView = 2131755083;
        public static int Theme_ApkLoaderView = 2131755601;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886084;

        private xml() {
        }
    }
}
