package com.ixrozo.app;

// ── Constantes de ressources Android ─────────────────────────────────────────
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_notif = 0x7f050008;
        public static int ic_sun   = 0x7f050009;
    }

    public static final class xml {
        private xml() {}
        public static int fichiers_partages   = 0x7f0d0001;
        public static int automotive_app_desc  = 0x7f0d0000;  // automotive_app_desc
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f090000;
        public static int ic_launcher_round      = 0x7f090004;
        public static int ic_launcher_background = 0x7f090001;
        public static int ic_launcher_foreground = 0x7f090002;
        public static int ic_launcher_monochrome = 0x7f090003;
    }

    public static final class style {
        private style() {}
        public static int Theme_Ixrozo         = 0x7f0b000a;
        public static int Theme_Ixrozo_SunLock = 0x7f0b000b;
    }
}
