package com.selsalix.drivescope;

public final class R {

    public static final class drawable {
        public static final int ic_stat = 2130771968;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
        public static final int ic_launcher_bg = 2130837505;
        public static final int ic_launcher_fg = 2130837506;
        public static final int ic_launcher_mono = 2130837507;
        public static final int ic_launcher_round = 2130837508;
    }

    public static final class string {
        public static final int app_name = 2130903040;
    }
}
