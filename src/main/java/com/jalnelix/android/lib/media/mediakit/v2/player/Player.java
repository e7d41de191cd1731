package com.jalnelix.android.lib.media.mediakit.v2.player;

/**
 * 播放器接口
 *
 * @see BasePlayer
 */
public interface Player {


    /**
     * 新建
     */
    int STATE_NEW = 1;
    /**
     * 准备播放
     */
    int STATE_PREPARE = 2;
    /**
     * 播放中
     */
    int STATE_START = 4;
    /**
     * 播放暂停
     */
    int STATE_PAUSE = 8;
    /**
     * 继续播放
     */
    int STATE_RESUME = 16;
    /**
     * 停止播放
     */
    int STATE_STOP = 32;
    /**
     * 播放错误
     */
    int STATE_ERROR = 64;

    /**
     * BasePlayer calls these on its MessageHandler loop thread. Every method is a no-op default,
     * so an implementer overrides only what it needs. onPlayProgress is skipped for the single
     * frame rendered by a seek made while not started.
     */
    interface PlayProcessListener {
        /**
         * 准备就绪
         */
        default void onPlayPrepare() {
        }

        /**
         * 开始播放
         */
        default void onPlayStart() {
        }

        /**
         * 暂停播放
         */
        default void onPlayPause() {
        }

        /**
         * 继续播放
         */
        default void onPlayResume() {
        }

        /**
         * 播放停止
         */
        default void onPlayStop() {
        }

        /**
         * 播放结束
         */
        default void onPlayEnd() {
        }

        /**
         * 播放进度
         *
         * @param presentationTimeUs 播放进度，只在播放状态({@link Player#STATE_START})下监听该方法
         */
        default void onPlayProgress(long presentationTimeUs) {
        }

        /**
         * 播放错误，在{@link Player#STATE_ERROR}状态时调用
         *
         * @param exception
         */
        default void onPlayError(Exception exception) {
        }
    }

    /**
     * 预加载
     */
    void prepare();

    /**
     * 开始播放
     */
    void start();


    /**
     * 停止播放
     */
    void stop();

    /**
     * 继续播放
     */
    void resume();


    /**
     * 暂停播放
     */
    void pause();

    /**
     * 由外界释放固定资源
     */
    void release();

    /**
     * 播放偏移到指定时间
     *
     * @param time 需要偏移到的播放时间
     */
    void seekTo(long time);

    /**
     * 获取播放状态
     *
     * @return {@link Player#STATE_NEW}或
     * {@link Player#STATE_PREPARE}或
     * {@link Player#STATE_START}或
     * {@link Player#STATE_PAUSE}或
     * {@link Player#STATE_RESUME}或
     * {@link Player#STATE_STOP}或
     * {@link Player#STATE_ERROR}
     */
    int getState();

    /**
     * 设置播放进程监听
     *
     * @param playProcessListener
     */
    void setPlayProcessListener(PlayProcessListener playProcessListener);

    /**
     * 获取播放进程监听
     *
     * @return
     */
    PlayProcessListener getPlayProcessListener();

    /**
     * 获取播放进度
     *
     * @return 返回当前播放点的时间戳
     */
    long getPresentationTime();


}
