package com.jalnelix.android.lib.media.resample;

public final class R {
    public R(){}

    public static final class attr{
        public static final int freezesAnimation = 1174601736;
        public static final int lineHeight = 1174601752;
        public static final int gifSource = 1174601808;
        public static final int isOpaque = 1174601809;
        public static final int loopCount = 1174601830;

        private attr() {}
    }

    public static final class id{
        public static final int content = 1174863894;
        public static final int wrap_content = 1174864063;
        public static final int text = 1174863995;
        public static final int title = 1174864014;
        public static final int image = 1174863911;

        private id() {}
    }

    public static final class styleable{
        public static final int GifTextureView[] = {
                1174601808, 1174601809
        };

        /**
         * <p>This symbol is the offset where the {@link R.attr#gifSource}
         * attribute's value can be found in the {@link #GifTextureView} array.
         */
        public static final int GifTextureView_gifSource = 0;
        /**
         * <p>This symbol is the offset where the {@link R.attr#isOpaque}
         * attribute's value can be found in the {@link #GifTextureView} array.
         */
        public static final int GifTextureView_isOpaque = 1;

        public static final int GifView[] = {
                1174601736, 1174601830
        };
        /**
         * <p>This symbol is the offset where the {@link R.attr#freezesAnimation}
         * attribute's value can be found in the {@link #GifView} array.
         */
        public static final int GifView_freezesAnimation = 0;
        /**
         * <p>This symbol is the offset where the {@link R.attr#loopCount}
         * attribute's value can be found in the {@link #GifView} array.
         */
        public static final int GifView_loopCount = 1;

        private styleable() {}
    }
}
