package com.drabevik.monitor;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background=0x7f070060;
        public static int ic_launcher_foreground=0x7f070061;
        public static int ic_notif=0x7f070062;
        public static int orb=0x7f070071;
        public static int splash=0x7f070072;
        public static int widget_bg=0x7f070076;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_background=0x7f0c0001;
        public static int ic_launcher_foreground=0x7f0c0002;
        public static int ic_launcher_round=0x7f0c0003;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main=0x7f0b001c;
        public static int widget_lestard=0x7f0b0030;
        public static int widget_sales=0x7f0b0031;
        public static int widget_status=0x7f0b0032;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background=0x7f05003c;
    }
    public static final class id {
        private id() {}
        public static int w_chart=0x7f0800c4;
        public static int w_equipos=0x7f0800c5;
        public static int w_ganancia=0x7f0800c6;
        public static int w_hora=0x7f0800c7;
        public static int w_problema=0x7f0800c8;
        public static int w_root=0x7f0800c9;
        public static int w_total=0x7f0800ca;
        public static int w_vendido=0x7f0800cb;
    }
    public static final class string {
        private string() {}
        public static int app_name=0x7f0d001c;
        public static int custom_url_scheme=0x7f0d0025;
        public static int package_name=0x7f0d0034;
        public static int title_activity_main=0x7f0d0037;
        public static int widget_lestard_desc=0x7f0d0038;
        public static int widget_sales_desc=0x7f0d0039;
        public static int widget_status_desc=0x7f0d003a;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=0x7f0e0005;
        public static int AppTheme_NoActionBar=0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch=0x7f0e0007;
        public static int Asistente=0x7f0e0008;
    }
    public static final class xml {
        private xml() {}
        public static int config=0x7f100000;
        public static int file_paths=0x7f100001;
        public static int lestard_interaction=0x7f100003;
        public static int widget_lestard_info=0x7f100004;
        public static int widget_sales_info=0x7f100005;
        public static int widget_status_info=0x7f100006;
    }
}
