/*
 * Holds the action name string used to signal video player updates.
 */
package com.fenvolin.jalbelor.video.player;

public class Constants {
    public static final String ACTION_VIDEO_PLAYER_UPDATE = "com.fenvolin.jalbelor.video.action.VIDEO_PLAYER_UPDATE";
}
