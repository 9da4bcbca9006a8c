/*
 * Fetches notification and dialog entries pushed by the server, stores them, and replays their
 * JSON action lists. initialize creates the sound pool and starts checkServerNotifications on a
 * background thread. That method waits for ExtensionManager.serverFeedback, validates each entry
 * and stores STICKY notifications. It then runs a fetch pass of doActions with showPromoAnimation
 * true, which registers promo animations and preloads sounds. processNotifications uses
 * filterNotification to check the stored entry's launch count and expiry. If the entry still
 * qualifies, a NotificationRunnable replays its actions with showPromoAnimation false. The replay
 * shows dialogs, opens URLs, exits and plays the preloaded sounds. soundPool, soundIds and
 * notificationThread are static state shared between these passes.
 */
package com.taltavik.riextensions.notification;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.promo.PromoAnimationManager;
import com.taltavik.riextensions.ui.dialogbox.DialogBoxManager;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushNotificationManager {
	/**
	 * Null until initialize runs. The fetch pass loads files into it, and the replay pass plays
	 * them by the ids kept in soundIds.
	 */
	private static SoundPool soundPool;
	/**
	 * Maps an audio file name to the sound id returned by load, so the replay pass can find a
	 * sound preloaded by an earlier pass.
	 */
	private static HashMap<String, Integer> soundIds;
	public static ExitListener exitListener;
	/**
	 * Holds the most recent worker. checkServerNotifications puts the fetch pass here, and
	 * processNotifications interrupts a live worker before starting its own.
	 */
	public static Thread notificationThread;
	/**
	 * Set to false when a server notification arrives and to true when a server dialog arrives, so
	 * it reflects the last kind handled.
	 */
	public static boolean isDialog = false;

	public static void initialize() {
		try {
			// SoundPool.Builder exists from API 21. Older releases use the constructor with the
			// music stream. Both allow ten streams at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				soundPool = new SoundPool.Builder().setMaxStreams(10).build();
			} else
				soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
			soundIds = new HashMap<String, Integer>();
			// checkServerNotifications sleeps while it polls, so it runs on a new thread rather
			// than the caller's.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						checkServerNotifications();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void log(String msg) {
		Logger.log("PushMessageManager >>> " + msg);
	}

	/**
	 * Handles each action object in order. showPromoAnimation selects the pass: true registers
	 * promo_anim actions and loads sounds, while false shows dialog boxes and plays sounds. The
	 * url, exit and REWARD actions act in both passes. A malformed entry is printed, and the loop
	 * moves on to the next one.
	 */
	public static void doActions(JSONArray actions, boolean showPromoAnimation) {
		log("doActions(" + actions + ")");

		for (int j = 0; j < actions.length(); j++) {
			// Declared final so that the URL thread below can capture it.
			final JSONObject action;
			try {
				action = actions.getJSONObject(j);
				log("doAction(" + action + ")");
				boolean needToRunOnUI = false;

				try {
					if (action.has("thread")) {
						// Only the value ui selects the UI thread. A missing value or any other
						// value makes URL actions run on a new thread.
						needToRunOnUI = action.getString("thread").equals("ui");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Get the type of Action.
				String type = "Unknown";
				try {
					type = action.getString("type");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Impression entries and empty or "null" types are skipped. impressionClickURL is
				// compared ignoring case, while impressionURL must match exactly.
				if (!type.equalsIgnoreCase("impressionClickURL") && !type.equals("") && !type.equals("null") && !type.equals("impressionURL")) {

					// Dialog Box.
					if (type.equals("dialogbox")) {

						if (!showPromoAnimation) {
							try {

								DialogBoxManager.showDialog(action.getJSONObject("dialogbox"));

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else if (type.equals("url")) {

						if (needToRunOnUI) {
							try {
								// URLs containing impressionPromo are not opened here;
								// sendPromoImpressions posts to those URLs.
								if (!action.getString("url").contains("impressionPromo")) {

									// Copied into a final local so that the UI-thread runnable can
									// capture it.
									final String url = action.getString("url");
									log("startURLOnUIThread(" + url + ")");

									NetworkUtils.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											startURL(url);
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// different Thread
							Thread urlThread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {

										if (!action.getString("url").contains("impressionPromo")) {

											startURL(action.getString("url"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							urlThread.start();
						}
					} else if (type.equals("exit")) {

						NetworkUtils.runOnUiThread(new Runnable() {
							public void run() {
								try {
									log("inside exit");
									// When a listener is set, the action only logs; the activity
									// is finished only when no listener is set.
									if (PushNotificationManager.exitListener != null) {
										log("ExitListener NOT NULL");
									} else {
										log("ExitListener NULL");
										Activity activity = ExtensionManager.activity;
										activity.finish();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					}
					// Reward user
					else if (type.equals("REWARD")) {
						log("Rewarding user !!!");
					} else if (type.equals("promo_anim")) {
						// register promo action
						if (showPromoAnimation) {
							try {

								PromoAnimationManager.registerPromoAction(action, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} else if (type.equals("sound")) {
						try {
							String audiofile = action.getString("file");
							if (showPromoAnimation) {
								// Fetch pass: loads the file from the promoAnim download folder
								// and records its id under the file name for the replay pass.
								String directoryToDownloadImages = PromoAnimationManager.getDirectoryPath("promoAnim");
								String path = directoryToDownloadImages + "/" + audiofile;
								int id = soundPool.load(path, 1);
								soundIds.put(audiofile, id);
							} else {
								// Replay pass: for a file that was never preloaded, get returns
								// null and unboxing it throws; the catch below absorbs that.
								int soundID = soundIds.get(audiofile);
								soundPool.play(soundID, 1, 1, 1, 0, 1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					// unknown type.
					else {
						log("Unknown action type : " + type);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * With a network available, the URL opens in a browser. Without one, a POST with no body goes
	 * to the URL through NetworkUtils.sendRequest.
	 */
	public static void startURL(String url) {
		log("startURL(" + url + ")");

		if (NetworkUtils.isNetworkAvailable()) {
			NetworkUtils.openInBrowser(url);

		} else {
			NetworkUtils.sendRequest(url, null, "POST");
		}

	}

	/**
	 * Builds a config with the animation name, file id and spot name, serializes it, and posts it
	 * to the action's url. Nothing is sent when the action has no url or when serializing returns
	 * null.
	 */
	public static void sendAnimationImpression(JSONObject action, String animation, String animationfile, String spotid) {
		try {
			String urlToSendImpression = null;
			if (action.has("url")) {
				urlToSendImpression = action.getString("url");
				// Create Config.
				ConfigStore config = NetworkUtils.createConfigStore(false);
				config.put("impressionAnimation", animation);
				config.put("animationFile_id", animationfile);
				config.put("impressionSpotName", spotid);
				String xml = NetworkUtils.serialize(config);
				if (urlToSendImpression != null && xml != null) {
					NetworkUtils.sendRequest(urlToSendImpression, xml, "POST");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same payload as sendAnimationImpression, but to every url action whose URL
	 * contains impressionPromo. Other actions are skipped, and a malformed entry does not stop the
	 * loop.
	 */
	public static void sendPromoImpressions(JSONArray actions, String animation, String animationfile, String spotid) {

		try {
			String urlToSendImpression = null;
			for (int j = 0; j < actions.length(); j++) {
				try {
					String type = actions.getJSONObject(j).getString("type");
					if (type.equalsIgnoreCase("url")) {
						urlToSendImpression = actions.getJSONObject(j).getString("url");
						if (urlToSendImpression.contains("impressionPromo")) {
							// Create Config.
							ConfigStore config = NetworkUtils.createConfigStore(false);
							config.put("impressionAnimation", animation);
							config.put("animationFile_id", animationfile);
							config.put("impressionSpotName", spotid);
							String xml = NetworkUtils.serialize(config);
							if (urlToSendImpression != null && xml != null) {
								NetworkUtils.sendRequest(urlToSendImpression, xml, "POST");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getNotification() {
		// Returns the raw stored notification JSON; null is the default passed when nothing is
		// stored.
		return NetworkUtils.getValue("notification", null);
	}

	/**
	 * The argument serves as both selector and fallback. "dialog", in any case, reads the stored
	 * dialog, and any other value reads the stored notification. The stored JSON is returned only
	 * if its launch limit is not reached and it has not expired. Otherwise, or when nothing is
	 * stored or the stored text fails to parse, the argument itself is returned.
	 */
	public static String filterNotification(String notification) {
		String notificationToBeProcessed = null;
		boolean dialogNotification = notification.equalsIgnoreCase("dialog");
		if (dialogNotification) {
			notificationToBeProcessed = NetworkUtils.getValue("dialog", null);
		} else {
			notificationToBeProcessed = NetworkUtils.getValue("notification", null);
		}

		if (notificationToBeProcessed != null) {
			JSONObject notificationjson = null;
			try {
				notificationjson = new JSONObject(notificationToBeProcessed);

			} catch (JSONException e) {
				e.printStackTrace();
				return notification;
			}

			boolean isLaunchLimitReached;
			boolean isExpired;
			if (dialogNotification) {
				isLaunchLimitReached = DialogBoxManager.isLaunchLimitReached(notificationjson);
			} else {
				// For notifications this call also decrements the stored launch count and saves
				// it. Example: a stored 3 is saved as 2 and passes, while a stored 0 fails.
				isLaunchLimitReached = isLaunchLimitReached(notificationjson, true);
			}

			// Checked even when the limit is reached; an expired entry has its promo actions
			// unregistered and its own stored copy removed.
			isExpired = isExpired(notificationjson, dialogNotification ? "dialog" : "notification");

			if (!isLaunchLimitReached && !isExpired) {
				// The JSON is returned after the decrement, so the replayed copy carries the
				// reduced count.
				notification = notificationjson.toString();
			}

		}
		return notification;
	}

	/**
	 * Unregisters every promo_anim action, skipping ones that fail, then deletes the entry stored
	 * under key. A missing actions array skips the deletion too.
	 */
	public static void processPromoActions(JSONObject promoAction, String key) {
		try {
			JSONArray actions = promoAction.getJSONArray("actions");
			for (int i = 0; i < actions.length(); i++) {
				JSONObject action = actions.getJSONObject(i);
				try {
					String type = action.getString("type");
					if (type.equals("promo_anim")) {
						PromoAnimationManager.unregisterPromoAction(action);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Remove the stored entry.
			NetworkUtils.remove(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Filters the entry the argument selects and, if the result parses as JSON, replays it on a
	 * new thread. When filtering returns a plain key such as "notification", parsing fails and
	 * nothing runs.
	 */
	public static void processNotifications(String notificationNew) {
		log("processNotifications(" + notificationNew + ")");

		JSONObject notificationCheckedAndValid = null;
		try {

			String notification = filterNotification(notificationNew);
			log("String to be Processed : " + notification);
			notificationCheckedAndValid = new JSONObject(notification);
			log("notificationToPrecess : " + notificationCheckedAndValid);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (notificationCheckedAndValid != null) {
			try {
				// Only the newest worker is tracked; a live one is interrupted before its
				// replacement starts.
				if (notificationThread != null && notificationThread.isAlive()) {
					notificationThread.interrupt();
				}

				notificationThread = new Thread(new NotificationRunnable(notificationCheckedAndValid));
				notificationThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Replays one notification or dialog entry: waits its optional delay, then runs its actions.
	 */
	public static final class NotificationRunnable implements Runnable {
		final JSONObject pending;

		public NotificationRunnable(JSONObject pending) {
			this.pending = pending;
		}

		public void run() {

			try {
				try {
					// The delay is read as a string and parsed. A missing or non-numeric delay
					// skips the wait, and the actions run at once.
					NetworkUtils.sleep(Integer.parseInt(pending.getString("delay")));
				} catch (Exception e) {
				}
				// Always uses the replay pass, so promo animations are not registered here and
				// sounds are played rather than loaded.
				doActions(pending.getJSONArray("actions"), false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the stored notification's signature, or the string "null" when nothing is stored or
	 * the signature cannot be read.
	 */
	public static String getSignature() {
		String notificationSignature = "null";
		try {
			String notification = NetworkUtils.getValue("notification", null);
			if (notification != null) {
				JSONObject j = new JSONObject(notification);

				notificationSignature = j.getString("signature");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return notificationSignature;
	}

	/**
	 * Collects every problem into one message instead of stopping at the first, and logs them
	 * together. The entry is valid only when no problem was found. If a read throws, the remaining
	 * checks are skipped, and only issues already found count.
	 */
	private static boolean isValid(JSONObject notification) {
		String invalidIssues = "";
		try {

			if (!notification.has("signature")) {
				invalidIssues += "signature key is missing.\n";
			}
			// isLaunchLimitReached and isExpired read these two keys, so both must be present.
			if (!notification.has("maximum_launch_count") || !notification.has("expire_on_time")) {
				invalidIssues += "maximum_launch_count and/or expire_on_time keys is missing. Provide both.\n";
			}

			if (!notification.has("notification_type")) {
				invalidIssues += "notification_type key is missing.\n";
			}

			// This key is optional; when present, it must equal this app's package name.
			if (notification.has("target_packageName")) {
				if (!notification.getString("target_packageName").equals(NetworkUtils.getAppPackageName())) {
					invalidIssues += "This notification belongs to client " + notification.getString("target_packageName") + " This client is " + NetworkUtils.getAppPackageName();
				}
			}

			if (notification.has("minimum_appVersionName")) {

				// A result above 0 is taken as the app being older than the minimum; below 0, at
				// the next check, as newer than the maximum.
				if (NetworkUtils.compareAppVersion(notification.getString("minimum_appVersionName")) > 0) {
					invalidIssues += "This notification will support on minimum appVersion of " + notification.getString("minimum_appVersionName");

				}
			}

			if (notification.has("maximum_appVersionName")) {
				if (NetworkUtils.compareAppVersion(notification.getString("maximum_appVersionName")) < 0) {
					invalidIssues += "This notification will support on maximum appVersion of " + notification.getString("maximum_appVersionName");

				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		if (invalidIssues.length() > 0) {
			log("******************************Notification has following problems******************************************* : \n" + invalidIssues);
		}
		return invalidIssues.equals("");
	}

	public static void checkServerNotifications() throws JSONException {
		// Polls at most ten times for serverFeedback, calling NetworkUtils.sleep(1000) between
		// checks, and gives up if it is still null.
		int retryCount = 10;
		while (ExtensionManager.serverFeedback == null && retryCount > 0) {
			retryCount--;
			NetworkUtils.sleep(1000);
		}

		if (ExtensionManager.serverFeedback == null) {
			log("Failed to get ad orders from server");
			return;
		}

		if (ExtensionManager.serverFeedback.has("notification")) {
			final JSONObject notification = ExtensionManager.serverFeedback.getJSONObject("notification");

			if (isValid(notification)) {
				log("Received notification via SERVER");
				isDialog = false;
				log("receivedNewNotification(" + notification + ")");

				try {

					String type = notification.getString("notification_type");

					// STICKY entries are written to preferences, from which processNotifications
					// reads them back. NON-STICKY entries are not stored here. Both kinds still
					// get the fetch pass below.
					if (type.equals("STICKY")) {
						ContextWrapper con = ExtensionManager.activity;
						log("isAppInForeground : " + ExtensionManager.inForeground);
						SharedPreferences sp = null;
						int retry = 0;
						// Tries to get the preferences up to six times, with retry running from 0
						// to 5. After each failure it waits and reads ExtensionManager.activity
						// again.
						do {
							try {
								// Get Shared Preferences.
								sp = con.getSharedPreferences("com.taltavik.extension", Context.MODE_PRIVATE);

							} catch (Exception e) {
								e.printStackTrace();
								NetworkUtils.sleep(2000);
								con = ExtensionManager.activity;
							}
							retry++;
						} while (sp == null && retry <= 5);
						// Handle previous notification.
						try {
							JSONObject notificationjson = null;
							if (sp.contains("notification")) {
								notificationjson = new JSONObject(sp.getString("notification", null));
								String previousSignature = notificationjson.getString("signature");

								// A different signature replaces the stored entry: its promo
								// actions are unregistered and its key is removed before the new
								// entry is written. A matching signature keeps the stored copy, so
								// its decremented launch count survives the refetch.
								if (!previousSignature.equals(notification.getString("signature"))) {
									// Remove the previous notification as signature donot matches.
									processPromoActions(notificationjson, "notification");
									notificationjson = null;
								}
							}
							if (notificationjson == null) {
								// shared preferences editor
								Editor myEditor = sp.edit();
								myEditor.putString("notification", notification.toString());
								// apply changes
								myEditor.commit();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (type.equals("NON-STICKY")) {

					}
					// Fetch pass: registers promo animations and preloads sounds, then calls
					// processNotifications when the app is in the foreground.
					notificationThread = new Thread(new Runnable() {
						public void run() {

							try {

								doActions(notification.getJSONArray("actions"), true);
								// Replay starts right away only while the app is in the
								// foreground; otherwise this pass only registers promo animations
								// and preloads sounds.
								if (ExtensionManager.inForeground) {
									processNotifications("notification");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					notificationThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		if (ExtensionManager.serverFeedback.has("dialog")) {
			final JSONObject notification = ExtensionManager.serverFeedback.getJSONObject("dialog");

			if (isValid(notification)) {
				log("Received notification via SERVER");
				isDialog = true;
				// Dialog entries are not stored here and get no fetch pass; they go straight to
				// DialogBoxManager.
				DialogBoxManager.receiveDialog(notification);

			}
		}
	}

	/**
	 * Expired once current epoch milliseconds pass expire_on_time. A missing or unparsable value
	 * counts as expired. Either way the entry stored under key is removed.
	 */
	private static boolean isExpired(JSONObject notificationjson, String key) {

		boolean isExpired = false;
		try {

			long onTime = Long.parseLong(notificationjson.getString("expire_on_time"));
			// Example: with expire_on_time 1000, a current time of 1001 is expired, while a
			// current time equal to 1000 is not.
			isExpired = System.currentTimeMillis() > onTime ? true : false;
			if (isExpired) {
				processPromoActions(notificationjson, key);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isExpired = true;
			processPromoActions(notificationjson, key);

		}
		return isExpired;
	}

	/**
	 * Reads maximum_launch_count as the number of launches left. The limit counts as reached at 0
	 * or below, or when the value is missing or unparsable. With update, the count minus one is
	 * saved under the notification key before the check. Example: 1 is saved as 0 and this call
	 * passes, and the next call fails. A count already at 0 keeps going down on each call.
	 */
	public static boolean isLaunchLimitReached(JSONObject notificationjson, boolean update) {

		// Starts as true, so any failure reports the limit as reached.
		boolean isLaunchLimitReached = true;
		try {

			int launchCount = Integer.parseInt(notificationjson.getString("maximum_launch_count"));
			if (update) {
				notificationjson.put("maximum_launch_count", launchCount - 1);
				NetworkUtils.setValue("notification", notificationjson.toString());
			}

			isLaunchLimitReached = launchCount > 0 ? false : true;
		} catch (Exception e) {
			e.printStackTrace();

		}

		return isLaunchLimitReached;
	}

}
