package com.taltavik.cache;

/**
 * Platform hooks. getUrl supplies the device field sent with each error report.
 */
public interface PlatformBridge {
	public String getLabel();

	public String getDescription();

	public void apply();

	public String getUrl();

	public void refresh();
}
