package com.yl.lib.privacy_proxy;

public final class R {

    private R(){

    }



    public static final class styleable {
        private styleable(){

        }

        public static final int[] RangeSlider = {
            1174601748, 1174601749, 1174601751, 1174601752, 1174601753,
            1174601754, 1174601775, 1174601776, 1174601804, 1174601805
        };

        public static final int RangeSlider_leftThumbDrawable = 0;
        public static final int RangeSlider_leftThumbIndex = 1;
        public static final int RangeSlider_lineColor = 2;
        public static final int RangeSlider_lineHeight = 3;
        public static final int RangeSlider_maskColor = 4;
        public static final int RangeSlider_midThumbDrawable = 5;
        public static final int RangeSlider_rightThumbDrawable = 6;
        public static final int RangeSlider_rightThumbIndex = 7;
        public static final int RangeSlider_thumbWidth = 8;
        public static final int RangeSlider_tickCount = 9;
    }

    public static final class id {
        private id() {

        }

        //文本框
        public static final int text = 1174863994 + 1;

        //图片
        public static final int image = 1174863910 + 1;

        //标题
        public static final int title = 1174864013 + 1;

        //被填充的内容
        public static final int content = 1174863893 + 1;

        //wrap_content
        public static final int wrap_content = 1174864062 + 1;

        //不可见
        public static final int invisible = 1174863919 + 1;

        //可见
        public static final int visible = 1174864061 + 1;
    }


    public static final class attr {

        private attr() {

        }


        //线的粗细
        public static final int lineHeight = 1174601751 + 1;

        //背景色
        public static final int backgroundColor = 1174601730 + 1;

    }


}
