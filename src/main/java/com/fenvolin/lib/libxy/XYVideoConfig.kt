/*
 * Process-wide mutable defaults for recording quality, bitrate, crop ratio, duration limits and
 * GIF output. Callers read and write these fields directly with no validation, so nothing checks
 * that each min stays below its max.
 */
package com.fenvolin.lib.libxy

object XYVideoConfig {
    //视频录制的质量
    var quality = VideoQuality.NONE

    //视频码率
    var bitrate:Int = 2000

    //裁剪的比例
    var aspectRatio = VideoAspectRatio.AR_9_16

    val materialDirName = "material"
    //视频生效的根目录
    var materialDir = materialDirName

    var selectMinDurationMs:Long = 2000;

    //最大视频长度
    var selectMaxDurationMs:Long = 180000;

    //最短的视频录制长度
    var recordMinDurationMs:Long = 2000

    //最长的视频录制长度
    var recordMaxDurationMs:Long = 10000

    //最短的视频剪辑长度
    var editMinDurationMs:Long = 2000

    //最长的视频剪辑长度
    var editMaxDurationMs:Long = 10000

    var gifFps:Int = 10

    var gifDuration:Float = 2.0f

    var gifWidth = 380

    var genGif = 0

    var gifStart = 0f

    /**
     * Each constant carries an int code returned by getValue: NONE maps to -1, and the resolutions
     * count up from 0 at 360p.
     */
    enum class VideoQuality(private val value:Int){
        NONE(-1),
        Q360P(0),
        Q540P(1),
        Q720P(2),
        Q1080P(3);
        fun getValue():Int{
            return this.value
        }
    }

    /**
     * The codes run opposite to declaration order, so AR_9_16 returns 0 and AR_1_1 returns 2.
     */
    enum class VideoAspectRatio(private val value:Int){
        AR_1_1(2),
        AR_3_4(1),
        AR_9_16(0);
        fun getValue():Int{
            return this.value
        }
    }


}
