package com.bradatra.dietafinanceira;

public final class R {

    public static final class drawable {
        public static int ic_launcher_background = 2131165211;
        public static int ic_launcher_foreground = 2131165212;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492867;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DietaFinanceira = 2131558410;

        private style() {
        }
    }

    private R() {
    }
}
