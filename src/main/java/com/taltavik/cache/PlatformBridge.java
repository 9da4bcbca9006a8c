package com.taltavik.cache;

/**
 * Platform hooks. getUrl supplies the device field sent with each error report.
 */
public interface PlatformBridge {
	public String getLabel();

	public String getDescription();

	public void rate();

	public String getUrl();

	public void shutdown();
}
