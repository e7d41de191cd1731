/*
 * Declares the library's shared keys, broadcast action names and storage folder name, plus one
 * Logger instance, vlog, created once when this file's class loads.
 */
package com.fenvolin.lib.libxy

import com.fenvolin.lib.log.Logger

/**
 * 一些常量
 */
internal const val RECORD_CONFIG_BITE_RATE = "record_config_bite_rate"

/**
 * 业务方参数配置
 */
const val VIDEO_SCOPE = "video_scope"

const val VIDEO_FROM_TYPE = "video_from_type"
const val VIDEO_RECORD_TYPE_EDIT = 2

/**
 * 封面
 */
const val VIDEO_RECORD_COVER_PATH = "cover_path"

/**
 * 视频路径
 */
const val VIDEO_RECORD_VIDEO_PATH = "video_path"

/**
 * 视频时长
 */
const val VIDEO_RECORD_DURATION = "duration"

/**
 * 视频分辨率
 */
const val VIDEO_RECORD_RESOLUTION = "resolution"

//行为广播
const val XY_SELECT_ACTION = "com.fenvolin.lib.libxy.action.XY_SELECT_BROADCAST"
/**
 * Each action string is prefixed with the library package, which keeps these broadcast actions
 * distinct from those of other apps.
 */
const val XY_UPLOAD_ACTION = "com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST"
const val XY_ACTION_CANCEL = "com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST"

//进入视频编辑的地址key
const val VIDEO_EDITOR_PATH = "key_video_editor_path"

/**
 * record文件保存根路径,默认的分包路径：Android/data/package name/cache/
 */
const val DEFAULT_MEDIA_PACK_FOLDER = "_xuanyuan"

/**
 * 库日志
 */
val vlog = Logger("LIB_XUANYUAN")
