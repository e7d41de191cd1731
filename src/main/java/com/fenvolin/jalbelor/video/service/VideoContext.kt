/*
 * Holds the video page options, which travel to the page as a Parcelable under the "vContext"
 * extra. The fields are public vars with defaults and are filled by buildVideoContext. The Parcel
 * constructor and writeToParcel must handle the same thirteen fields in the same order and with
 * the same types, or every later field is read from the wrong slot. Booleans travel as one byte, 1
 * or 0.
 */
package com.fenvolin.jalbelor.video.service

import android.os.Parcel
import android.os.Parcelable

import com.fenvolin.lib.libxy.XYConfig

data class VideoContext(
        var scope: String = XYConfig.defaultScope, // 指定产品线
        var sourceType: Int = 2, // 视频来源
        var thirdVideoType: Int = 1,   //第三方视频类型
        var selectMode: Int = 0, //视频选择模式
        var hideAddVideo: Boolean = false, //是否隐藏添加视频按钮
        var showAllVideo: Boolean = true, //是否显示所有视频
        var saveVideo: Boolean = false, //是否保存视频
        var maxSelectCount: Int = 3, //最多可以选择的视频数量
        var finishTitle: String = "完成",
        var vid: String? = "", //当前选择的视频 id
        var cover: String? = "", //当前选择的视频封面
        var videoUrl: String? = "", //当前选择的视频地址
        var serviceType: Int = 0 // 2: the upload's result goes back to the caller
) : Parcelable {

    /**
     * Because scope and finishTitle are non-null, a null read back falls back to
     * XYConfig.defaultScope or "完成"; vid, cover and videoUrl may come back null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: XYConfig.defaultScope,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(), parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readInt(), parcel.readString() ?: "完成",
            parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(scope)
        parcel.writeInt(sourceType)
        parcel.writeInt(thirdVideoType)
        parcel.writeInt(selectMode)
        parcel.writeByte(if (hideAddVideo) 1 else 0)
        parcel.writeByte(if (showAllVideo) 1 else 0)
        parcel.writeByte(if (saveVideo) 1 else 0)
        parcel.writeInt(maxSelectCount)
        parcel.writeString(finishTitle)
        parcel.writeString(vid)
        parcel.writeString(cover)
        parcel.writeString(videoUrl)
        parcel.writeInt(serviceType)
    }

    /** Whether the user may save the video to the device. */
    fun canDownload() = saveVideo

    /**
     * Turns a null vid into an empty string, so callers always get a non-null id.
     */
    fun videoId() = vid ?: ""

    /** The material folder of the product line (scope). */
    val materialDir get() = scope

    /**
     * 0 means the parcel contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VideoContext> {
        override fun createFromParcel(parcel: Parcel): VideoContext {
            return VideoContext(parcel)
        }

        override fun newArray(size: Int): Array<VideoContext?> {
            return arrayOfNulls(size)
        }
    }
}
