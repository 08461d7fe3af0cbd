package com.pedro.library;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int aspectRatioMode = 2130968639;
        public static int isFlipHorizontal = 2130969158;
        public static int isFlipVertical = 2130969159;

        private attr() {
        }
    }

    public static final class id {
        public static int adjust = 2131361871;
        public static int fill = 2131362039;
        public static int none = 2131362181;

        private id() {
        }
    }

    public static final class styleable {
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;
        public static int[] OpenGlView = {2130968639, 2130969158, 2130969159};

        private styleable() {
        }
    }
}
