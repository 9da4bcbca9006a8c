/*
 * Abstract contract for an ad source: load, handle a URL response, report readiness, release.
 */
package com.taltavik.riextensions.admanager;

import org.json.JSONException;

public abstract class AdAdapter {
	public abstract void load();
	public abstract boolean handleResponse(String url, String data) throws JSONException;
	public abstract boolean isReady();
	public abstract void release();
}
