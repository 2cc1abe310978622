package com.solsano.explorateurs;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;
        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f020000;
        public static int app_logo = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020002;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
        private mipmap() {}
    }
}
