package com.jalnelix.android.lib.media.mediakit.v2.player;

/**
 * 播放器
 */
interface PlayerApi extends PlayerControl2 {

}
