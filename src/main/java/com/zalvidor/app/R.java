package com.zalvidor.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_vpn = 0x7f070065;
        public static int launch_background = 0x7f070066;
        public static int tv_banner = 0x7f070077;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int action_disconnect = 0x7f0d001b;
        public static int app_name = 0x7f0d001d;
        public static int error_no_permission = 0x7f0d0026;
        public static int error_revoked = 0x7f0d0027;
        public static int notification_channel = 0x7f0d002a;
        public static int notification_connected = 0x7f0d002b;
        public static int notification_connecting = 0x7f0d002c;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0e00a2;
        public static int NormalTheme = 0x7f0e00a3;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
