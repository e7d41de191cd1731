/*
 * Contract for one download that reports its result to a listener.
 */
package com.fenvolin.download;

public interface IFileDownloadTask {

	void downloadFile(String url, String saveFilePath, DownloadListener listener);
}
