package com.syretro.mbm;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_banner = 0x7f050051;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}

        public static int dateipfade = 0x7f0f0000;
    }
}
