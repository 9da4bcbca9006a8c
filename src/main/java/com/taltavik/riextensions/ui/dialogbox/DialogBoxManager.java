/*
 * Receives dialog notifications, caches sticky ones in shared preferences, passes dialogs on to
 * PushNotificationManager on a background thread, counts down their launch limit, and builds and
 * shows the dialog itself. receiveDialog stores a STICKY dialog when no cached dialog exists or
 * its signature differs, first running the old dialog's promo actions. It then starts a thread
 * that filters the stored dialog and runs it in a NotificationRunnable. The static thread field is
 * shared between calls, so a newer call can interrupt the previous run. showDialog turns the JSON
 * into labels and button actions, shows them on the UI thread, and runs each clicked button's
 * actions on a new thread.
 */
package com.taltavik.riextensions.ui.dialogbox;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.notification.PushNotificationManager;
import com.taltavik.riextensions.notification.PushNotificationManager.NotificationRunnable;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DialogBoxManager {
	/**
	 * Holds the last thread started here: first the filter thread, then the NotificationRunnable
	 * thread that the filter thread starts.
	 */
	public static Thread thread;
	
	public static void receiveDialog(JSONObject dialog) {
		log("receivedNewDialog(" + dialog + ")");
		
        try {
            String dialogType = dialog.getString("notification_type");
            
            // Only STICKY dialogs are cached; NON-STICKY and any other type go straight to the
            // processing thread below.
            if (dialogType.equals("STICKY")){				
				ContextWrapper activity = ExtensionManager.activity;
				
				log("isAppInForeground : " + ExtensionManager.inForeground);
				
				SharedPreferences prefs = null;
				
				// Retry a few times while the preferences can't be opened.
				for(int i = 0; prefs == null && i <= 5; i++) {					
					try {
						prefs = activity.getSharedPreferences("com.taltavik.extension", 0);
					} catch(Exception e) {						
						e.printStackTrace();						
						NetworkUtils.sleep(2000);
						activity = ExtensionManager.activity;
					}
				}
				
                //Update sticky notifications
				try {
					JSONObject notification = null; 
	                if (prefs.contains("dialog")) {
	                	notification = new JSONObject(prefs.getString("dialog", null));
						String currentSig = notification.getString("signature");
						
						String newSig = dialog.getString("signature");
	                	
						if (! currentSig.equals(newSig)) {
							//If the signatures don't match, there may be a new notification.
							//Process the old notification; it is replaced in the cache below.
							PushNotificationManager.processPromoActions(notification, "dialog");
							notification = null;
						}
					}
	                
	                // The dialog is stored when nothing was cached or the cached dialog had a
	                // different signature; a matching signature leaves the cached copy untouched.
	                if (notification == null) {
	                	prefs.edit().putString("dialog", dialog.toString()).commit();
	                }
				} catch(Exception e) {
					e.printStackTrace();
				}											
           } else if (dialogType.equals("NON-STICKY")) { }

            
            // Captured before thread is reassigned, so the new run can interrupt the thread left
            // by the previous call.
            final Thread previous = thread;
            thread = new Thread(new Runnable() {
    			@Override
    			public void run() {
	            	try {
	            		log("processNotifications(" + "dialog" + ")");
	            		
	            		JSONObject notification = null;
	            		
	            		try {
	            			// filterNotification picks the dialog to process; if its result is not
	            			// valid JSON, notification stays null and nothing runs.
	            			String notificationString = PushNotificationManager.filterNotification("dialog");
	            			log("String to be Processed : " + notificationString);
	            			notification = new JSONObject(notificationString);
	            			
	            			log("notificationToPrecess : " + notification);
	            		} catch(JSONException e) {
	            			e.printStackTrace();
	            		}
	            		
	            		if (notification != null) {
	            			try {
	            				if (previous != null && previous.isAlive()) {
	            					previous.interrupt();
	            				}
	            				
	            				// After this, thread refers to the NotificationRunnable thread,
	            				// which the next call captures as previous.
	            				thread = new Thread(new NotificationRunnable(notification));
	            				
	            				thread.start();
	            			} catch (Exception e) {
	            				e.printStackTrace();
	            			}
	            		}
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
    			}
    		});
    		
    		thread.start();
            
        } catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Reads maximum_launch_count, as a string or a number, and saves it minus one back under
	 * "dialog". It returns whether the count read was already 0 or less. For example, 1 saves 0
	 * and returns false, while 0 saves -1 and returns true. Any failure, such as a missing or
	 * non-numeric count, returns true.
	 */
	public static boolean isLaunchLimitReached(JSONObject notification) {
		boolean limitReached = true;

		try {
			int launches = Integer.parseInt(notification.getString("maximum_launch_count"));
			notification.put("maximum_launch_count", launches - 1);
			NetworkUtils.setValue("dialog", notification.toString());

			limitReached = launches <= 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return limitReached;
	}
	public static void log(String string) {
		Logger.log("DialogBoxManager >>> " + string);
	}
	public static void showDialog(JSONObject dialog) {
        log("startURLOnUIThread(" + dialog + ")");

        // The title falls back to this text when the dialog has none; a missing body leaves the
        // message empty.
        String title = "Example Studio";
		String message = "";

		try{
			title = dialog.optString("title", title);
	        message = dialog.getString("body");
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		ButtonSpec[] buttons = null;
		
		try {
    		// A missing buttons array goes to the catch below, which supplies a single OK button
    		// whose action is a dismiss on the ui thread.
    		JSONArray buttonsArr = dialog.getJSONArray("buttons");
    		
    		buttons = new ButtonSpec[buttonsArr.length()];
			
    	    for (int i = 0; i < buttonsArr.length(); i++) {
    	    	try {
    	    		// An entry that is not a JSON object leaves its slot null.
    	    		buttons[i] = new ButtonSpec(buttonsArr.getJSONObject(i));
    	        } catch (JSONException e) {
    	        	e.printStackTrace();
    	        }
            }
    	    
    	} catch(JSONException e) {
    		e.printStackTrace();
    		
    		try {
				buttons = new ButtonSpec[1];
				buttons[0] = new ButtonSpec(
									new JSONObject("{\"text\": \"OK\",\"actions\": [{\"type\": \"dismiss\",\"thread\": \"ui\"}]}"));
    		} catch(JSONException e1) {
    			e1.printStackTrace();
    		}
    	}
		
		// Final copy so the click callback can index it.
		final ButtonSpec[] shownButtons = buttons;
		String[] labels = new String[buttons.length];
		
		for(int i = 0; i < buttons.length; i++) {
			labels[i] = buttons[i].text;
		}
		
		DialogCallback callback = new DialogCallback() {

			@Override
			public void onButtonClick(int which) {
				// which indexes shownButtons in the same order as labels.
				final ButtonSpec b = shownButtons[which];
				
				final Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Each click runs its button's actions on a new thread, off the UI thread.
						PushNotificationManager.doActions(b.actions, false);	
					}
				});
				
				thread.start();
			}
			
		};
		
		DialogRunnable runnable = new DialogRunnable(title, message, labels, callback);
		
		// The dialog is built and shown on the UI thread.
		NetworkUtils.runOnUiThread(runnable);
	}
}
