/*
 * Two-value touch state with no data attached, so a press and a release are the only cases to
 * handle.
 */
package com.fenvolin.lib.libxy.vd.edit.effect

internal enum class TouchStatus {
    PRESS, // 触发滤镜
    UP, // 取消滤镜
}
