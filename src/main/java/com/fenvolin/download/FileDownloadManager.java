/*
 * Singleton entry point for downloads. The asynchronous path can refuse non-wifi networks, then
 * queues a new DefaultFileDownloadTask on the shared io executor, so the listener is called on a
 * pool thread. The sync path runs SyncDownloader on the caller's thread.
 */
package com.fenvolin.download;

import android.text.TextUtils;

import com.fenvolin.Globals;
import com.fenvolin.util.NetWorkUtil;
import com.jalnelix.android.lib.executor.VExecutorManager;

import java.io.File;
import java.util.concurrent.Executor;

public class FileDownloadManager implements IFileDownloadManager {

	/**
	 * One executor from the VExecutorManager io pool, shared by every asynchronous download from
	 * this singleton.
	 */
	private Executor mThreadPool = VExecutorManager.INSTANCE.io();

	/**
	 * 获取实例
	 * @return
	 */
	public static FileDownloadManager getInstance() {
		return FileDownloadManagerHolder.getFileDownloadManager();
	}

	private FileDownloadManager() {
	}

	public void downloadFile(final String url, final String filePath, final DownloadListener listener) {
		downloadFile(url, filePath, DownloadOption.ALL, listener);
	}

	public void downloadFile(final String url, final String filePath, DownloadOption downloadOption, final DownloadListener listener) {

		// Any option other than ALL needs the network type to be exactly "wifi"; otherwise the
		// listener fails at once on the caller's thread and nothing is queued.
		if (downloadOption != DownloadOption.ALL) {
			//wifi网络下载
			String networkType = NetWorkUtil.getNetworkType(Globals.getApplication());
			if (TextUtils.isEmpty(networkType) || !TextUtils.equals("wifi", networkType)) {
				if (null != listener) {
					listener.onDownload(false, "current network is not wifi,stop download");
				}
				return;
			}
		}

		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				IFileDownloadTask downloadTask = new DefaultFileDownloadTask();
				downloadTask.downloadFile(url, filePath, listener);
			}
		});
	}

	public File downloadFileSync(String url, String saveFilePath) {
		SyncDownloader syncDownloader = new SyncDownloader();
		return syncDownloader.downloadFile(url, saveFilePath);
	}

	/**
	 * The holder class loads, and so creates INSTANCE, on the first getInstance() call.
	 */
	private static final class FileDownloadManagerHolder {
		private static FileDownloadManager INSTANCE = new FileDownloadManager();

		private FileDownloadManagerHolder() {

		}

		public static FileDownloadManager getFileDownloadManager() {
			return INSTANCE;
		}
	}
}
