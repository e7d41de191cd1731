package com.fenvolin.download;

/**
 * Outcome of one download: on success the message is the saved file's path, on failure the reason.
 */
public interface DownloadListener {
	void onDownload(boolean success, String message);
}
