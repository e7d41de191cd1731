/*
 * Runs one download on the calling thread with SyncDownloader and reports to an optional listener:
 * the save path when the file exists afterwards, otherwise a failure message, including the
 * message of any Throwable thrown on the way.
 */
package com.fenvolin.download;

import java.io.File;

public class DefaultFileDownloadTask implements IFileDownloadTask {

	public void downloadFile(String url, String saveFilePath, DownloadListener listener) {
		try {
			SyncDownloader syncDownloader = new SyncDownloader();
			File file = syncDownloader.downloadFile(url, saveFilePath);
			if (listener == null) {
				return;
			}
			if (file.exists()) {
				listener.onDownload(true, saveFilePath);
			} else {
				listener.onDownload(false, "download fail");
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onDownload(false, "download fail:" + e.getMessage());
			}
		}
	}
}
