package com.fenvolin.download;

/**
 * On which networks a download may run.
 */
public enum DownloadOption {
	/** any network */
	ALL,
	/** only while the device is on wifi */
	WIFI_ONLY
}
