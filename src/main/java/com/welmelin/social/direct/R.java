package com.welmelin.social.direct;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static final int exit_game = 0x7f0d0044;
        public static final int yes = 0x7f0d00ba;
        public static final int no = 0x7f0d004f;
        public static final int cancel = 0x7f0d001f;
        public static final int select_channel = 0x7f0d0056;
    }

    public static final class layout {
        private layout() {}

        public static final int fragment_channel_select = 0x7f090030;
    }

    public static final class id {
        private id() {}

        public static final int frame_channel_select = 0x7f070094;
        public static final int buttonAlipay = 0x7f070067;
        public static final int buttonWechat = 0x7f070069;
    }

    public static final class drawable {
        private drawable() {}

        public static final int wechat = 0x7f060113;
        public static final int alipay = 0x7f06004c;
    }
}
