package com.fenvolin.videolib.upload;

/**
 * 上传状态枚举
 *
 */
public enum UploadState{
        //未开始 进行中 完成 失败
        IDLE,BUSY,COMPLETE,FAIL
    }
