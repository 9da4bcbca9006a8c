/*
 * Builds and shows the consent dialog. It inflates a layout and fills the layout's WebView with
 * either ConsentDialog.consentHtml or the bundled permission page. It exposes a
 * ConsentWebInterface to the page's JavaScript under the name Android. The dialog is stored in
 * ConsentDialog.consentDialog so that the interface can dismiss it once the page reports a choice.
 * Creating views and showing a dialog need the UI thread, so this runnable has to run there. Any
 * exception is printed and swallowed, which leaves no dialog shown.
 */
package com.taltavik.riextensions.consent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.ResourceIds;
import com.taltavik.riextensions.utilities.Logger;

public final class ConsentDialogRunnable implements Runnable {
	/**
	 * Passed to the web interface. The only constructor sets it to false, so for dialogs built
	 * here the interface never takes its unknownCountry branches.
	 */
	final boolean unknownCountry;
	
	public ConsentDialogRunnable() {
		this.unknownCountry = false;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public final void run() {
		try {
			View view = LayoutInflater.from(ExtensionManager.activity).inflate(ResourceIds.Layout.custom_dialog, null);

			// Find the WebView in the dialog's layout.
			WebView webView = (WebView) view.findViewById(ResourceIds.Id.dialogWebView);
			WebSettings settings = webView.getSettings();
			
			// JavaScript must be enabled for the page to call the methods on the Android
			// interface.
			settings.setJavaScriptEnabled(true);
			
			// Add an interface for JavaScript to be able to access code in Java.
			webView.addJavascriptInterface(new ConsentWebInterface(webView, unknownCountry), "Android");
			
			// Without supplied HTML, the packaged asset page is loaded. Otherwise the HTML loads
			// with the asset folder as its base URL, so its relative links resolve to bundled
			// assets.
			if (ConsentDialog.consentHtml == null) {
				// Show the bundled permission page on the dialog's WebView.
				webView.loadUrl("file:///android_asset/permission.html");
			} else {
				// Show the provided consent html on the dialog's WebView.
				webView.loadDataWithBaseURL("file:///android_asset/", ConsentDialog.consentHtml, "text/html", "UTF-8", null);
			}

			ConsentDialog.consentDialog = new Dialog(ExtensionManager.activity);
			ConsentDialog.consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ConsentDialog.consentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			// The dialog cannot be cancelled, so the back key and outside taps leave it open; it
			// closes when the web interface dismisses it.
			ConsentDialog.consentDialog.setCancelable(false);
			ConsentDialog.consentDialog.setContentView(view);
			ConsentDialog.consentDialog.show();
			
			// The client is attached after show(). A load error is only logged and the dialog
			// stays on screen.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Logger.log("WebView error occured");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
