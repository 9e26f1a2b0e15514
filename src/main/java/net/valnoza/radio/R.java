package net.valnoza.radio;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 0x7F020002;
        private color() {}
    }

    public static final class drawable {
        public static int ic_radio = 0x7F040000;
        public static int icon_foreground = 0x7F040001;
        public static int site_icon = 0x7F04005A;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;
        private mipmap() {}
    }
}
