/*
 * Contract for starting downloads either asynchronously with a listener, optionally limited by a
 * DownloadOption, or synchronously returning the File.
 */
package com.fenvolin.download;

import java.io.File;

public interface IFileDownloadManager {

	void downloadFile(String url, String saveFilePath, DownloadListener listener);

	void downloadFile(String url, String saveFilePath, DownloadOption downloadOption, DownloadListener listener);


	File downloadFileSync(String url, String saveFilePath);

}
