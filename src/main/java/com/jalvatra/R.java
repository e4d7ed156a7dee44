package com.jalvatra;

public final class R {
    private R() {}
    public static final class color {
        public static int black = 0x7f050021;
        public static int cyan_accent = 0x7f050039;
        public static int cyan_glow = 0x7f05003a;
        public static int navy_background = 0x7f0502f6;
        public static int purple_200 = 0x7f050301;
        public static int purple_500 = 0x7f050302;
        public static int purple_700 = 0x7f050303;
        public static int teal_200 = 0x7f050310;
        public static int teal_700 = 0x7f050311;
        public static int white = 0x7f050314;
        private color(){}
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f07009f;
        public static int ic_launcher_foreground = 0x7f0700a0;
        private drawable(){}
    }
    public static final class id {
        public static int btnToggle = 0x7f08005a;
        public static int cardStatus = 0x7f08005d;
        public static int tvBlocked = 0x7f0801b7;
        public static int tvDomains = 0x7f0801b8;
        public static int tvProtection = 0x7f0801b9;
        public static int tvStatus = 0x7f0801ba;
        private id(){}
    }
    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout(){}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap(){}
    }
    public static final class string {
        public static int ads_blocked = 0x7f10001b;
        public static int app_name = 0x7f10001d;
        public static int blocker_started = 0x7f10001f;
        public static int blocker_stopped = 0x7f100020;
        public static int disable_blocking = 0x7f10003d;
        public static int enable_blocking = 0x7f10003e;
        public static int gcm_defaultSenderId = 0x7f100044;
        public static int get_started = 0x7f100045;
        public static int google_api_key = 0x7f100046;
        public static int google_app_id = 0x7f100047;
        public static int google_crash_reporting_api_key = 0x7f100048;
        public static int google_storage_bucket = 0x7f100049;
        public static int onboarding_body_1 = 0x7f1000b1;
        public static int onboarding_body_2 = 0x7f1000b2;
        public static int onboarding_body_3 = 0x7f1000b3;
        public static int onboarding_title_1 = 0x7f1000b4;
        public static int onboarding_title_2 = 0x7f1000b5;
        public static int onboarding_title_3 = 0x7f1000b6;
        public static int project_id = 0x7f1000bc;
        public static int skip = 0x7f1000c3;
        public static int status_not_protected = 0x7f1000c5;
        public static int status_protected = 0x7f1000c6;
        public static int vpn_permission_required = 0x7f1000c7;
        private string(){}
    }
}
