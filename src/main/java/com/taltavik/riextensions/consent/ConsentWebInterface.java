/*
 * Receives calls from the consent page's JavaScript. The first getConsentFromWebView call records
 * the choice in ExtensionManager.userConsent. When no choice was stored before, it also saves the
 * choice, dismisses the dialog and starts ExtensionManager on the UI thread. When a choice was
 * stored, it dismisses the dialog; if unknownCountry is set and the answer changed, it saves the
 * new value and shows a restart dialog. That dialog's button recreates the activity after a short
 * wait.
 */
package com.taltavik.riextensions.consent;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.ui.dialogbox.DialogBox;
import com.taltavik.riextensions.ui.dialogbox.DialogCallback;
import com.taltavik.riextensions.ui.dialogbox.views.DialogActivity;
import com.taltavik.riextensions.utilities.NetworkUtils;

public final class ConsentWebInterface implements DialogCallback {
	WebView webView;
	boolean consentHandled, unknownCountry = false;
	DialogBox restartDialog;
	
	public ConsentWebInterface(WebView webView, boolean unknownCountry) {
		this.webView = webView;
		this.unknownCountry = unknownCountry;
		consentHandled = false;
	}

	@JavascriptInterface
	public void getConsentFromWebView(boolean val) {
		// Later calls from the page do nothing, so the dialog is dismissed and startup runs at
		// most once per interface instance.
		if (!consentHandled) {
			consentHandled = true;

			ExtensionManager.userConsent = val;

			// NA is the default asked for when no consent key exists, so matching it marks the
			// first choice.
			if (NetworkUtils.getValue("userConsent", "NA").equalsIgnoreCase("NA")) {
				// No consent stored yet.
				if (ExtensionManager.userConsent) {
					NetworkUtils.setValue("userConsent", "true");
				} else {
					NetworkUtils.setValue("userConsent", "false");
				}
				ConsentDialog.consentDialog.dismiss();

				// Start ExtensionManager.
				NetworkUtils.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						ExtensionManager.onStartup(ExtensionManager.activity);
					}
				});
			} else {
				if (unknownCountry) {
					NetworkUtils.setValue("unknownCountry", "true");
				}

				ConsentDialog.consentDialog.dismiss();

				// Consent was stored before; restart if it changed.
				if (Boolean.parseBoolean(NetworkUtils.getValue("userConsent", "NA")) != val && unknownCountry) {
					if (ExtensionManager.userConsent) {
						NetworkUtils.setValue("userConsent", "true");
					} else {
						NetworkUtils.setValue("userConsent", "false");
					}

					restartDialog = new DialogActivity(1, "Game Restart", "Game needs to restart to apply settings.", new String[] { "Restart" }, null, this);
					restartDialog.show();
				}
			}
		}
	}

	@JavascriptInterface
	public void openInBrowser(String url) {
		NetworkUtils.openInBrowser(url);
	}

	@JavascriptInterface
	public void openInWebView(String url, boolean paramBoolean) {
	}

	@Override
	public void onButtonClick(int returnCode) {
		// Wait briefly before recreating the activity.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupt only ends the wait early, and the activity is still recreated.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				NetworkUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ExtensionManager.activity.recreate();
					}
				});
			}
		});
		thread.start();
	}
}
