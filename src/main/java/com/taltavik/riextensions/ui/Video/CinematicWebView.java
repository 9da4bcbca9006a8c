/*
 * Shows the page from the intent's "url" extra full screen. It closes itself after "timer"
 * milliseconds or when the skip button is tapped. onCreate configures the WebView for scripts, DOM
 * storage and media that plays without a tap, and builds the handler and the finish task. onResume
 * reloads the page and schedules that task, and onPause cancels it, so the countdown restarts from
 * the full timer each time the activity comes back.
 */
package com.taltavik.riextensions.ui.Video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.taltavik.riextensions.ResourceIds;

public class CinematicWebView extends Activity {
	
	private WebView webView;
    Handler handler;
    Runnable finishTask;
    String url;
    Button skipButton;
    Typeface typeface;
    int timer;

	@Override
	@TargetApi(17)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.Layout.cinematic_webview);
		
		try {
			url= getIntent().getExtras().getString("url");
			timer=getIntent().getExtras().getInt("timer");
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		
		webView = (WebView)findViewById(ResourceIds.Id.cinematicView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// File access stays on, but pages loaded from file URLs may not read other files or other
		// origins.
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// This chrome client only replaces the default video poster.
		webView.setWebChromeClient(new PosterChromeClient());
        // Lets page media start playing without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
        
		handler = new Handler();
        finishTask = new Runnable(){

			@Override
			public void run() {
				finish();
			}
        	
        };
         
        
        //Find the skip button.
        skipButton = (Button) findViewById(ResourceIds.Id.skip_btn);
        
        //Use custom font.
        typeface = Typeface.createFromAsset(getAssets(), "donotdelete/dialog_font.ttf");
        skipButton.setTypeface(typeface);
        
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
	}

	private final class PosterChromeClient extends WebChromeClient {
		@Override
		public Bitmap getDefaultVideoPoster() {
			// A blank 10 by 10 bitmap, fully transparent as created, replaces the default poster
			// shown before a video plays.
			return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		}
	}

	public void onPause() {
		super.onPause();
		webView.onPause();
		// Removing the pending finish keeps the timer from closing the activity while it is
		// paused; onResume posts it again.
		handler.removeCallbacks(finishTask);
	}

	@TargetApi(17)
	public void onResume() {
		super.onResume();
		webView.onResume();
		
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        
        webView.getSettings().setJavaScriptEnabled(true);
		// The page is reloaded on every resume, so its content starts over along with the timer.
		webView.loadUrl(url);
		
		// The delay counts from this resume, not from onCreate; with a timer of 0 the activity
		// finishes as soon as the message loop runs the task.
		handler.postDelayed(finishTask, timer);
	}

}
