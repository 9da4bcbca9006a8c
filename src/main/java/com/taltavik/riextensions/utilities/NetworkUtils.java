/*
 * Static helpers that all reach Android through ExtensionManager.activity, so they need onStartup
 * to have set it. Storage wraps one private SharedPreferences file and commits synchronously. The
 * network helpers open HttpURLConnections with 15-second timeouts and turn any failure into null
 * or false instead of throwing. The parameter helpers build a ConfigStore of the standard request
 * fields and render it as form or XML text. The file helpers copy streams through a temporary
 * .part file.
 */
package com.taltavik.riextensions.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Xml;

import com.taltavik.riextensions.ExtensionManager;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the library: storage in the extension's SharedPreferences, HTTP requests and
 * downloads, files, screen and package facts, and the UI thread of ExtensionManager.activity.
 */
public final class NetworkUtils {
	/** The SharedPreferences file that PushNotificationManager and DialogBoxManager also open. */
	public static final String PREFS_NAME = "com.taltavik.extension";
	/**
	 * Milliseconds, used for both the connect and the read timeout of every connection opened
	 * here.
	 */
	public static final int HTTP_TIMEOUT_MS = 15000;

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared, so the calling thread can
			// still see it; the sleep simply ends early.
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- storage

	private static SharedPreferences prefs() {
		// Fetched on each call; Android returns the same SharedPreferences instance for the same
		// name, so all callers share one store.
		return ExtensionManager.activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setValue(String key, String value) {
		// commit writes synchronously, so the value is stored before this returns; for example,
		// launchCount is saved before analytics start.
		prefs().edit().putString(key, value).commit();
	}

	public static String getValue(String key, String defaultValue) {
		// Returns defaultValue when the key is missing. A value stored under the key with another
		// type throws ClassCastException.
		return prefs().getString(key, defaultValue);
	}

	public static void remove(String key) {
		prefs().edit().remove(key).commit();
	}

	// ---------------------------------------------------------------- UI thread, screen, browser

	public static void runOnUiThread(Runnable runnable) {
		// Posts the runnable when called off the UI thread, and runs it at once when already on
		// it.
		ExtensionManager.activity.runOnUiThread(runnable);
	}

	public static int getScreenWidth() {
		return ExtensionManager.activity.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return ExtensionManager.activity.getResources().getDisplayMetrics().heightPixels;
	}

	public static void openInBrowser(String url) {
		// A URI that no installed app handles ends in the catch below and is only logged.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ExtensionManager.activity.startActivity(intent);
		} catch (Exception e) {
			Logger.logException("NetworkUtils->openInBrowser:" + url, e);
		}
	}

	// ---------------------------------------------------------------- network

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) ExtensionManager.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as offline, and getActiveNetworkInfo gives null
		// when no network is up.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Sends body (form-encoded text from encodeParams, XML from serialize, or null) with the given
	 * method and returns the response text, or null when the request fails or the server answers
	 * with an error status.
	 */
	public static String sendRequest(String url, String body, String method) {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			connection.setRequestMethod(method);
			// With no body, as for beacons, no output stream is opened and no Content-Type is set.
			if (body != null) {
				connection.setDoOutput(true);
				// The content type is chosen from the text: serialize's output starts with the XML
				// declaration, and everything else is sent as form data.
				connection.setRequestProperty("Content-Type", body.startsWith("<?xml") ? "text/xml; charset=UTF-8" : "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode sends the request and waits for the status. A status of 400 or more,
			// such as 404 or 500, returns null without reading the body, the same result as a
			// failed connection.
			if (connection.getResponseCode() >= 400) {
				Logger.log("Request to " + url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copy(in, bytes);
			in.close();
			// The body is decoded as UTF-8, whatever charset the server declares.
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			Logger.logException("NetworkUtils->sendRequest:" + url, e);
			return null;
		} finally {
			// Also runs on the early null return for an error status.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		// openConnection does not connect yet; the timeouts set here apply once the request is
		// made.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(HTTP_TIMEOUT_MS);
		connection.setReadTimeout(HTTP_TIMEOUT_MS);
		return connection;
	}

	/**
	 * Hits a beacon URL on a background thread, so it may be called from the UI thread.
	 */
	public static void fireBeacon(final String url) {
		// One new thread per beacon. The response is discarded, so a failed beacon shows only as
		// sendRequest's log line.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendRequest(url, null, "POST");
			}
		}).start();
	}

	/**
	 * Downloads url into the file at path, creating its folder. Returns false on any failure.
	 */
	public static boolean downloadFile(String url, String path) {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			// An error status returns false before any file is created.
			if (connection.getResponseCode() >= 400) {
				Logger.log("Download of " + url + " answered " + connection.getResponseCode());
				return false;
			}
			InputStream in = connection.getInputStream();
			// writeFile can also return false without throwing, when the folder cannot be made or
			// the rename fails, and that result is passed on.
			boolean written = writeFile(in, path);
			in.close();
			return written;
		} catch (Exception e) {
			Logger.logException("NetworkUtils->downloadFile:" + url, e);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Returns the decoded image at url, or null when url is null or the download or decoding
	 * fails.
	 */
	public static Bitmap downloadBitmap(String url) {
		if (url == null)
			return null;
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			// There is no status check here: an error status makes getInputStream throw, which
			// lands in the catch and returns null. A body that is not an image decodes to null.
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			Logger.logException("NetworkUtils->downloadBitmap:" + url, e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	// ---------------------------------------------------------------- request parameters

	/**
	 * The parameters every request to the game servers carries: package, app version, launch
	 * count and consent; withDeviceInfo adds the device model and Android version.
	 */
	public static ConfigStore createConfigStore(boolean withDeviceInfo) {
		ConfigStore params = new ConfigStore();
		params.put("packageName", getAppPackageName());
		try {
			// A missing package still adds the key, with an empty value, so every request carries
			// the same fields.
			params.put("appVersion", getVersion());
		} catch (PackageManager.NameNotFoundException e) {
			params.put("appVersion", "");
		}
		// These are the values onStartup set for this launch; before it counts a launch they are 0
		// and false.
		params.put("launchCount", ExtensionManager.launchCount);
		params.put("userConsent", ExtensionManager.userConsent);
		// requestServerFeedback passes false, so its request leaves these out.
		if (withDeviceInfo) {
			params.put("deviceModel", Build.MODEL);
			params.put("osVersion", Build.VERSION.RELEASE);
		}
		return params;
	}

	/**
	 * Form-encodes the store as key=value pairs joined by '&', in UTF-8.
	 */
	public static String encodeParams(ConfigStore params) {
		StringBuilder sb = new StringBuilder();
		try {
			// Keys come from a snapshot in the HashMap's order, so the order of pairs is not
			// fixed. Values pass through String.valueOf, so null becomes "null". For example,
			// {a=1, b="x y"} gives "a=1&b=x+y" or "b=x+y&a=1".
			for (Object key : params.getKeys()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(key.toString(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is always supported.
		}
		return sb.toString();
	}

	/**
	 * Writes the store as &lt;params&gt;&lt;param name="key"&gt;value&lt;/param&gt;...&lt;/params&gt;;
	 * returns null when the XML cannot be written.
	 */
	public static String serialize(ConfigStore params) {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			// startDocument writes the "<?xml" declaration, which sendRequest looks for to choose
			// text/xml.
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "params");
			for (Object key : params.getKeys()) {
				serializer.startTag(null, "param");
				serializer.attribute(null, "name", key.toString());
				// text escapes characters such as < and &, and a null value becomes the text
				// "null".
				serializer.text(String.valueOf(params.get(key)));
				serializer.endTag(null, "param");
			}
			serializer.endTag(null, "params");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			Logger.logException("NetworkUtils->serialize", e);
			// Any serializer error gives null, which sendRequest then treats as a request with no
			// body.
			return null;
		}
	}

	// ---------------------------------------------------------------- package facts

	public static String getAppPackageName() {
		return ExtensionManager.activity.getPackageName();
	}

	public static String getVersion() throws PackageManager.NameNotFoundException {
		return ExtensionManager.activity.getPackageManager().getPackageInfo(getAppPackageName(), 0).versionName;
	}

	/**
	 * Compares version with the app's version name part by part as numbers ("1.10" is above
	 * "1.9"; a missing part counts as 0). Above 0 when version is the higher one, below 0 when the
	 * app's is, 0 when they are equal.
	 */
	public static int compareAppVersion(String version) throws PackageManager.NameNotFoundException {
		// Splits on literal dots, so "1.10" gives ["1", "10"]. Trimming first keeps surrounding
		// spaces out of the first and last parts.
		String[] given = version.trim().split("\\.");
		String[] app = getVersion().trim().split("\\.");
		// Runs over the longer list, so "2.0.1" against an app version of "2.0" compares 1 with 0
		// and returns 1.
		for (int i = 0; i < Math.max(given.length, app.length); i++) {
			int a = i < given.length ? versionPart(given[i]) : 0;
			int b = i < app.length ? versionPart(app[i]) : 0;
			// The first part that differs decides, and the result is always exactly 1, -1 or 0.
			if (a != b)
				return a > b ? 1 : -1;
		}
		return 0;
	}

	/** The leading digits of a version part, e.g. 3 for "3b"; 0 when there are none. */
	private static int versionPart(String part) {
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end)))
			end++;
		// Only the digit prefix is parsed, so "10rc" gives 10 and "beta" gives 0. A prefix beyond
		// int range throws NumberFormatException.
		return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
	}

	public static List<String> installedPackages() {
		List<String> names = new ArrayList<String>();
		for (PackageInfo info : ExtensionManager.activity.getPackageManager().getInstalledPackages(0)) {
			names.add(info.packageName);
		}
		return names;
	}

	// ---------------------------------------------------------------- files

	/**
	 * Copies a bundled asset to target. path is the asset's path in the bundle and may start with
	 * "assets/", e.g. "assets/promo/skeleton.atlas". Returns false on any failure.
	 */
	public static boolean copyAsset(String path, String target) {
		// Only a leading "assets/" is dropped, because AssetManager paths are relative to the
		// assets folder; "assets/promo/skeleton.atlas" opens "promo/skeleton.atlas".
		String name = path.startsWith("assets/") ? path.substring("assets/".length()) : path;
		try {
			InputStream in = ExtensionManager.activity.getAssets().open(name);
			boolean written = writeFile(in, target);
			in.close();
			return written;
		} catch (Exception e) {
			Logger.logException("NetworkUtils->copyAsset:" + path, e);
			return false;
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it. Returns whether it is gone.
	 */
	public static boolean delete(File file) {
		// listFiles is null for a plain file or a missing path, which ends the recursion. Children
		// are removed first because File.delete only removes an empty folder.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// A child that cannot be deleted is ignored here; the folder's own delete then
				// fails, and the result reports that.
				delete(child);
			}
		}
		// Also true when the file was already missing, or disappeared in the meantime.
		return file.delete() || !file.exists();
	}

	private static boolean writeFile(InputStream in, String path) throws java.io.IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		// Returns false, without reading the stream, when the folder is missing and cannot be
		// created.
		if (parent != null && !parent.exists() && !parent.mkdirs())
			return false;
		// Written beside the target first, so a broken transfer never leaves a partial file
		// under the target's name.
		File part = new File(path + ".part");
		// FileOutputStream truncates, so a .part file left by an earlier transfer is overwritten.
		OutputStream out = new FileOutputStream(part);
		try {
			copy(in, out);
		} finally {
			// Closed in finally so a failed copy still releases the file; the exception then
			// propagates before the rename, and the target stays as it was.
			out.close();
		}
		// The old target is removed first and that result is ignored; the caller gets renameTo's
		// result.
		file.delete();
		return part.renameTo(file);
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		// Reads 8 KB at a time. read can return fewer bytes than the buffer holds, so only n bytes
		// are written, and -1 marks the end.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
