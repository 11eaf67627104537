package dev.brirenia.hub;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 2130837506;
        public static int ic_launcher_background = 2130837513;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class id {
        private id() {}
        public static int canvas_img = 2131034158;
        public static int cell0 = 2131034159;
        public static int cell1 = 2131034160;
        public static int cell2 = 2131034161;
        public static int cell3 = 2131034162;
        public static int cell4 = 2131034163;
        public static int cell5 = 2131034164;
        public static int cell6 = 2131034165;
        public static int cell7 = 2131034166;
        public static int cell8 = 2131034167;
        public static int widget_bg = 2131034213;
        public static int zone_next = 2131034215;
        public static int zone_open = 2131034216;
        public static int zone_prev = 2131034217;
        public static int zone_refresh = 2131034218;
    }

    public static final class layout {
        private layout() {}
        public static int widget_canvas = 2131165195;
        public static int widget_hub = 2131165196;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int canvas_widget_desc = 2131296265;
        public static int canvas_widget_name = 2131296266;
        public static int widget_desc = 2131296347;
        public static int widget_name = 2131296348;
    }

    public static final class style {
        private style() {}
        public static int Theme_BrireniaHub = 2131361800;
    }

    public static final class xml {
        private xml() {}
        public static int canvas_widget_info = 2131492864;
        public static int file_paths = 2131492865;
        public static int hub_widget_info = 2131492866;
    }
}
