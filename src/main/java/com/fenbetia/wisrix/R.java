package com.fenbetia.wisrix;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg          = 0x7f050021;
        public static int ink         = 0x7f050068;
        public static int surface     = 0x7f050307;
        public static int deep        = 0x7f050035;
        public static int border      = 0x7f050022;
        public static int turquoise   = 0x7f050312;
        public static int text        = 0x7f05030e;
        public static int hint        = 0x7f050067;
        public static int graphite    = 0x7f050064;
        public static int toolbar_bg  = 0x7f05030f;
    }

    public static final class id {
        private id() {}
        public static int btn_menu         = 0x7f080067;
        public static int btn_reload       = 0x7f080068;
        public static int btn_tabs         = 0x7f080069;
        public static int omnibox          = 0x7f080148;
        public static int omnibox_wrap     = 0x7f080149;
        public static int progress         = 0x7f08016c;
        public static int security         = 0x7f08018e;
        public static int switcher_done    = 0x7f0801b8;
        public static int switcher_new     = 0x7f0801b9;
        public static int tab_list         = 0x7f0801bb;
        public static int tab_switcher     = 0x7f0801bc;
        public static int web_container    = 0x7f0801fb;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int card_bg      = 0x7f070081;
        public static int omnibox_bg   = 0x7f0700e2;
        public static int tabcount_bg  = 0x7f0700e3;
    }

    public static final class style {
        private style() {}
        public static int Theme_Wisrix = 0x7f110275;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130000;
    }
}
