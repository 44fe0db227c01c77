package com.privodor.chatnative;

/**
 * Automatic project resource packaging (icon, label, theme name).
 */
public final class R {
    private R() {
    }

    public static final class color {
        // aapt resource value: 0x7f050021
        public static int black = 0x7f050021;
        // aapt resource value: 0x7f05005c
        public static int white = 0x7f05005c;
        // aapt resource value: 0x7f05005d
        public static int window_background = 0x7f05005d;

        private color() {
        }
    }

    public static final class drawable {
        // aapt resource value: 0x7f08004f
        public static int app_logo = 0x7f08004f;
        // aapt resource value: 0x7f08005e
        public static int ic_launcher_background = 0x7f08005e;
        // aapt resource value: 0x7f08005f
        public static int ic_launcher_foreground = 0x7f08005f;

        private drawable() {
        }
    }

    public static final class mipmap {
        // aapt resource value: 0x7f0c0000
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class string {
        // aapt resource value: 0x7f0d001c
        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class style {
        // aapt resource value: 0x7f0e00f7
        public static int Theme_AYWChatNative = 0x7f0e00f7;

        private style() {
        }
    }

    public static final class xml {
        // aapt resource value: 0x7f100000
        public static int network_security_config = 0x7f100000;
        // aapt resource value: 0x7f100001
        public static int update_file_paths = 0x7f100001;

        private xml() {
        }
    }
}
