/*
 * Points a MediaExtractor at a path through a ParcelFileDescriptor obtained from FileUtils,
 * closing that descriptor in finally once setDataSource returns or fails. A null extractor is
 * ignored.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import android.media.MediaExtractor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class MediaExtractorUtils {
    public static void setDataSource(MediaExtractor extractor, String path) {
        if (extractor == null) {
            return;
        }
        ParcelFileDescriptor pfd = null;
        try {
            pfd = FileUtils.getParcelFileDescriptor(path);
            LogUtils.verbose("dkjasjdla"+path+"pfd" + pfd.hashCode() +"pfdid"+pfd.getFd()+"pdd"+pfd.getFileDescriptor().hashCode());
            extractor.setDataSource(pfd.getFileDescriptor());
        } catch (Exception e) {
            // Every failure, including a null descriptor reaching the log line, is rethrown as
            // IllegalArgumentException carrying the path and the full stack trace.
            throw new IllegalArgumentException("load path: " + path +" error: " + Log.getStackTraceString(e));
        } finally {
            if(pfd != null){
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
