package com.jalnelix.android.lib.vdplayer.view.player;

/**
 * 外部进行播放进行回调逻辑管理的基类
 */
public interface PlayLogicController {

    /**
     * UI层绑定播放逻辑controller
     * @param playerView UI层
     */
    void bind(VDPlayerView playerView);

    /**
     * UI层解绑播放逻辑controller
     * @param playerView UI层
     */
    void unBind(VDPlayerView playerView);

}
