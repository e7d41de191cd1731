package com.fenvolin.videolib.upload;

import com.fenvolin.lib.libxy.gallery.utils.VideoExecutors;

import java.util.concurrent.Executor;

/**
 * A requester whose upload tasks run on the library's pool.
 */
public abstract class AbstractRequester implements IRequester {
    protected Executor getExecutor() {
        return VideoExecutors.INSTANCE.getThreadPool();
    }
}
