/*
 * Carries the game's network requests and error reports, and forwards a set of small calls to
 * Game. Loading the class starts a reporter thread that every 10 s sends all errors queued by
 * reportError in one form-encoded POST through sendRequest. sendRequest and httpGet send one
 * request at a time, because a single pair of static fields carries each response from the libGDX
 * listener back to the blocked caller. The remaining methods wrap Game.instance for dialogs,
 * random numbers, hashing, swipe detection and the update thread.
 */
package com.taltavik.cache;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;

public final class PlatformService {

	/**
	 * Set by the listener thread and polled by the blocked caller, hence volatile; lastResponse
	 * carries the body the same way.
	 */
	private static volatile boolean responseReceived;
	/**
	 * reportError and the reporter thread read and change its items only while holding its own
	 * lock.
	 */
	public static ObjectList errorQueue;
	private static volatile String lastResponse;
	/**
	 * sendRequest waits while either flag is set; requestInFlight stays set for the length of one
	 * request.
	 */
	private static boolean serverBusy;
	private static boolean requestInFlight;

	static {
		errorQueue = new ObjectList();
		try {
			// Loops forever. Each pass sends every queued entry in one POST and then removes the
			// entries it sent; one that reportError adds meanwhile waits for the next pass.
			Thread reportThread = new Thread() {
				public final void run() {
					while (true) {
						try {
							if (errorQueue.items.size() > 0) {

								// These fields are common to the whole batch. Each entry below
								// then adds its own fields suffixed with its index, so two entries
								// give title0 to data0, then title1 to data1, then reportCount=2.
								String base = "name=" + formValue(Game.instance.getAppId()) + "&platform=android&version=" + formValue(Game.instance.getAppVersion()) + "&device=" + formValue(getDeviceId()) + "&";
								int reportCount = 0;
								int sentCount;
								synchronized (errorQueue) {
									// Snapshots the size, so entries that reportError adds after
									// this point are neither sent nor removed in this pass.
									sentCount = errorQueue.items.size();
									for (int i = 0; i < sentCount; i++) {
										ExceptionEntry ex = (ExceptionEntry) errorQueue.get(i);
										// Entries without an exception add no fields and do not
										// advance reportCount, but they still count in sentCount
										// and so are removed below.
										if (ex != null && ex.exception != null) {
											base += "title" + reportCount + "=" + formValue(ex.tag) + "&" + "exception" + reportCount + "=" + formValue(ex.exception) + "&" + "stacktrace" + reportCount + "=" + formValue(Arrays.toString(ex.exception.getStackTrace())) + "&" + "innerexception" + reportCount + "=" + formValue(ex.exception.getLocalizedMessage()) + "&" + "data" + reportCount + "=&";
											reportCount++;
										}
									}
								}
								String postParams = base + "reportCount=" + reportCount;
								// Called outside the lock so reportError is not held up by the
								// network. The result is ignored, so the entries are removed
								// whether or not the server answered 200.
								sendRequest("http://errors.studio.example/misc/reporterror.php", postParams);
								synchronized (errorQueue) {
									// Removes only the first sentCount entries, the ones this pass
									// covered.
									errorQueue.items.subList(0, sentCount).clear();
								}
							}
						} catch (Exception e) {

							Logger.logException("ReportError Thread", e);
							// Reports the reporter's own exception as one unindexed report;
							// entries not yet removed stay queued for the next pass.
							String postParams = "name=" + formValue(Game.instance.getAppId()) + "&platform=android" + "&version=" + formValue(Game.instance.getAppVersion()) + "&device=" + formValue(getDeviceId()) + "&" + "title=ErrorReporting&" + "exception=" + formValue(e) + "&" + "stacktrace=" + formValue(Arrays.toString(e.getStackTrace())) + "&" + "innerexception=" + formValue(e.getLocalizedMessage()) + "&data=";
							sendRequest("http://errors.studio.example/misc/reporterror.php", postParams);
						}
						// The 10 s pause follows every pass, including one that failed.
						sleepThread(10000);
					}
				}
			};
			reportThread.start();
		} catch (Exception ex) {
			Logger.logException("ReportErrorStart", ex);
		}
	}

	public static void exitGame() {
		Game.shutdown();
	}

	public static boolean hasAccelerometer() {
		return Game.isAccelerometerPresent();
	}

	public static void onResume() {

	}

	public static float[] readAccelerometer() {
		return Game.readAccelerometer();
	}

	public static boolean isRateAppUnset() {
		return Game.isRateAppUnset();
	}

	public static void showMessage(String title, String text) {
		// All messages share id 701, so a second one is dropped while the first is still a child
		// of the scene.
		PlatformService.showDialogWithButtons(701, title, text, new String[] { "Ok" });
	}

	public static void showDialogWithButtons(int id, String title, String text, String[] buttons) {
		boolean alreadyCreated = false;
		com.taltavik.core.DialogBox alert = new com.taltavik.core.DialogBox(id, title, text, buttons);
		// look for other dialogs created to avoid duplicate instances
		if (com.taltavik.core.Game.currentScene != null) {

			ObjectList list = com.taltavik.core.Game.currentScene.getChildren();

			// Matching is by id only; title and text are not compared.
			for (int i = 0; i < list.items.size(); i++) {
				com.taltavik.core.Scene item = ((com.taltavik.core.Scene) list.get(i));
				if (item.id == alert.id) {
					alreadyCreated = true;
					break;
				}
			}
		} else {
			// With no current scene there is nothing to attach the dialog to, so it is dropped.
			alreadyCreated = true;
		}

		if (alreadyCreated == false) {
			Logger.log("show", Logger.LEVEL_INFO);
			com.taltavik.core.Game.currentScene.addChild(alert);
		}

	}

	/**
	 * Blocks the calling thread, polling every 200 ms until a listener callback sets
	 * responseReceived. Returns the body only on HTTP 200 and null otherwise. It shares static
	 * state with sendRequest and is only called from there, while its lock is held.
	 */
	private static String httpGet(String url) {
		try {
			// Cleared before sending, so a flag left over from the previous request cannot end the
			// wait below at once.
			responseReceived = false;
			lastResponse = null;
			Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
			request.setUrl(url);

			Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
				@Override
				public void handleHttpResponse(Net.HttpResponse httpResponse) {
					int currentStatusCode = -1;
					try {
						currentStatusCode = httpResponse.getStatus().getStatusCode();
						if (currentStatusCode == HttpURLConnection.HTTP_OK) {
							lastResponse = httpResponse.getResultAsString();

							responseReceived = true;
						} else {
							lastResponse = null;
							responseReceived = true;
						}

					} catch (Exception e) {
						Logger.logException("PlatformService->GetStringFromServerIN:" + currentStatusCode, e);

						reportError("PlatformService->GetStringFromServerIN:" + currentStatusCode, e);

						lastResponse = null;
						responseReceived = true;
					}
				}

				@Override
				public void failed(Throwable t) {
					responseReceived = true;
				}

				@Override
				public void cancelled() {
					responseReceived = true;
				}
			});
			// The wait ends only when one of the three callbacks sets the flag.
			while (!responseReceived) {
				sleepThread(200);
			}
		} catch (Exception e) {
			Logger.logException("PlatformService->GetStringFromServer", e);
			reportError("PlatformService->GetStringFromServer", e);
			responseReceived = true;
		}
		Logger.log("Server response: " + lastResponse, Logger.LEVEL_INFO);
		return lastResponse;
	}

	// Blocks until any running request is done; a null postParams sends a GET instead of a POST.
	// Synchronized, since all requests share the same static response fields.
	public static synchronized String sendRequest(final String baseURL, final String postParams) {
		// Waits in 200 ms steps until no other request is running.
		while ((requestInFlight || serverBusy)) {
			sleepThread(200);
		}
		requestInFlight = true;
		Logger.log("Connecting server: " + baseURL, Logger.LEVEL_INFO);

		if (postParams == null) {
			Logger.log("doing get............", Logger.LEVEL_INFO);
			String result = httpGet(baseURL);
			// Cleared before returning on both paths, so the next caller's wait can end.
			requestInFlight = false;
			Logger.log("Server response: " + result, Logger.LEVEL_INFO);
			return result;
		} else {
			try {
				responseReceived = false;
				lastResponse = null;
				Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.POST);
				request.setUrl(baseURL);
				request.setContent(postParams);

				Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
					@Override
					public void handleHttpResponse(Net.HttpResponse httpResponse) {
						int currentStatusCode = -1;
						try {
							currentStatusCode = httpResponse.getStatus().getStatusCode();
							if (currentStatusCode == HttpURLConnection.HTTP_OK) {
								lastResponse = httpResponse.getResultAsString();

								responseReceived = true;
							} else {
								// A non-200 POST is logged and queued as an error report, while a
								// non-200 GET in httpGet just yields null.
								Logger.logException("PlatformService->Invalid Status code:" + currentStatusCode, new Exception());
								reportError("PlatformService->Invalid Status code:" + currentStatusCode, new Exception());
								lastResponse = null;
								responseReceived = true;
							}

						} catch (Exception e) {
							Logger.logException("PlatformService->GetStringFromServerPostIN:" + currentStatusCode, e);

							reportError("PlatformService->GetStringFromServerPostIN:" + currentStatusCode, e);

							lastResponse = null;
							responseReceived = true;
						}
					}

					@Override
					public void failed(Throwable t) {
						// failed and cancelled leave lastResponse at the null set above, so the
						// caller gets null.
						responseReceived = true;
					}

					@Override
					public void cancelled() {
						responseReceived = true;
					}
				});
				while (!responseReceived) {
					sleepThread(200);
				}
			} catch (Exception e) {
				Logger.logException("PlatformService->GetStringFromServerPost", e);
				reportError("PlatformService->GetStringFromServerPost", e);
				responseReceived = true;
			}
			requestInFlight = false;
			Logger.log("Server response: " + lastResponse, Logger.LEVEL_INFO);
			return lastResponse;
		}
	}

	public static String getDeviceId() {
		return Game.instance.platform.getAndroidId();
	}

	public static void sleepThread(int time) {
		// An interrupt is only logged; the pause ends early and the caller carries on.
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			Logger.logException("platformservice->sleepthread", e);
		}
	}

	public static int nextRandom(int maxValue) {
		return Game.instance.random.nextInt(maxValue);
	}

	public static long getTimeMillis() {
		return System.currentTimeMillis();
	}

	public static void createSwipeDetector() {
		Game.instance.swipeDetector = new SwipeDetector();
	}

	public static void releaseSwipeDetector() {
		if (Game.instance.swipeDetector != null) {
			Game.instance.swipeDetector.positionHistory = null;
			Game.instance.swipeDetector.timeHistory = null;
			Game.instance.swipeDetector = null;
		}
	}

	public static String generateSignature(String key) {
		// Appends three values from nextRandom(100) with no separator, so 7, 42 and 0 give "7420",
		// as do 74, 2 and 0. It then hashes the key plus that suffix, so the result can differ
		// between calls with the same key.
		String temp = "";
		for (int i = 0; i < 3; i++) {
			temp += nextRandom(100);
		}
		return "" + hashString(key + temp);
	}

	// Form-encodes one value of an error report, so characters such as '&', '=' or '+' stay in
	// their field.
	private static String formValue(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}

	public static boolean isEnabled() {
		return true;
	}

	/**
	 * The flag is set before the update thread starts. stopUpdateThread only clears the flag.
	 */
	public static void startUpdateThread() {
		Game game = Game.instance;
		game.updateThreadRunning = true;
		game.startUpdateThread();
	}

	public static void stopUpdateThread() {
		Game.instance.updateThreadRunning = false;
	}

	public static int hashString(String text) {
		// Same recurrence as String.hashCode but seeded with 17, since a one-char substring hashes
		// to its char value: "a" gives 17*31+97 = 624, and "ab" gives 624*31+98 = 19442. Products
		// wrap on int overflow, and a negative result is then negated.
		int hash = 17;

		for (int charCount = 0; charCount < text.length(); charCount++) {
			hash = hash * 31 + text.substring(charCount, charCount + 1).hashCode();
		}

		if (hash < 0) {
			hash = -hash;
		}

		return hash;
	}

	public static void reportError(String title, Exception excep) {
		ExceptionEntry entry = new ExceptionEntry(title, excep);
		// The reporter thread builds and trims its batch under the same lock.
		synchronized (errorQueue) {
			try {
				for (int i = 0; i < errorQueue.items.size(); i++) {
					// Duplicates are judged by ExceptionEntry.equals; a match leaves the queue
					// unchanged.
					if (entry.equals(errorQueue.get(i))) {
						return;
					}
				}
			} catch (Exception ex) {
				Logger.logException("PlatformService->reportError", ex);
			}
			// Adds while the size is at most 10, so the queue holds up to 11 entries. With 11
			// queued, new errors are dropped until the reporter trims the queue.
			if (errorQueue.items.size() <= 10) {
				errorQueue.add(entry);
			}
		}
	}
}
