package com.fenvolin.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one url into a file on the calling thread.
 */
public class SyncDownloader {

	private static final OkHttpClient CLIENT = new OkHttpClient();

	/**
	 * The parent folders are made as needed. When the server answers with an error status the
	 * returned file does not exist; a transfer that breaks off leaves no partial file and throws.
	 */
	public File downloadFile(String url, String saveFilePath) {
		File file = new File(saveFilePath);
		Request request = new Request.Builder().url(url).build();
		try (Response response = CLIENT.newCall(request).execute()) {
			ResponseBody body = response.body();
			if (!response.isSuccessful() || body == null) {
				return file;
			}
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} catch (IOException e) {
				file.delete();
				throw e;
			}
			return file;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
