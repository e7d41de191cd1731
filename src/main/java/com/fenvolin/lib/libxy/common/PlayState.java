/*
 * Integer codes 0 through 9 for playback and editing states. The values are distinct, so one int
 * can hold a state and be compared with ==.
 */
package com.fenvolin.lib.libxy.common;

public class PlayState {

    /**
     * 刚进去
     */
    public static final int STATE_NONE = 0;
    /**
     * 开始播放
     */
    public static final int STATE_PLAY = 1;
    /**
     * 从上一节点继续播放
     */
    public static final int STATE_RESUME = 2;
    /**
     * 暂停
     */
    public static final int STATE_PAUSE = 3;
    /**
     * 完全停止
     */
    public static final int STATE_STOP = 4;
    /**
     * 取消
     */
    public static final int STATE_CANCEL = 5;

    /**
     *  作用于缩略图 uri，预览 某个位置上的图片，并不是播放
     */
    public static final int STATE_PREVIEW_AT_TIME = 6;

    /**
     * 裁剪视频，或者添加其他特效后，需要调用此类型，最后刷新界面时使用
     */
    public static final int STATE_CUT = 7;
    /**
     * 制作视频结束后，改变状态，成为此状态，然后执行保存
     */
    public static final int STATE_GENERATE = 8;

    /**
     * 加时间特效的状态
     */
    public static final int STATE_TIME_EFFECT = 9;

}
