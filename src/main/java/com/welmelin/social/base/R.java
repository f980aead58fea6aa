package com.welmelin.social.base;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int exit_game   = 0x7f0d0044;
        public static final int yes         = 0x7f0d00ba;
        public static final int no          = 0x7f0d004f;
    }
}
