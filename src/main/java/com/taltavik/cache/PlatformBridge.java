package com.taltavik.cache;

/**
 * Platform hooks. getAndroidId supplies the device field sent with each error report.
 */
public interface PlatformBridge {
	public String getLabel();

	public String getAppVersion();

	public void rate();

	public String getAndroidId();

	public void shutdown();
}
