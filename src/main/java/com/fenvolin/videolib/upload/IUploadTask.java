package com.fenvolin.videolib.upload;

/**
 * A Runnable upload that can also be asked to stop through cancel().
 */
interface IUploadTask extends Runnable{
    /**
     * 取消任务执行
     * @return 是否已取消
     */
    boolean cancel();
}
