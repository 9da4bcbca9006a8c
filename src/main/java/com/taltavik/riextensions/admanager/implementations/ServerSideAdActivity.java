/*
 * Shows a server-side ad as a full-screen activity. onCreate hides the title and status bar, reads
 * the title and click URL from the launching intent, takes the bitmap held in
 * ServerSideAd.pendingBitmap, and makes a ServerSideAdView from them the entire content.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.taltavik.riextensions.utilities.Logger;

import java.lang.reflect.Method;

/**
 * Activity that displays the server side ad. It removes the status bar to display full content inside the ad.
 *
 */
public class ServerSideAdActivity extends Activity {

    ServerSideAdView adView = null;

    Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the window
        // is set up.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On API 19 and later the extra system UI flags are set through reflection. Any failure is
        // only logged, and the plain fullscreen flag still applies.
        if (Build.VERSION.SDK_INT >= 19) {
            final View    decorView = getWindow().getDecorView();
            try {
                final Method  m = View.class.getMethod("setSystemUiVisibility", int.class);
                m.invoke(decorView, 5894); // default | immersive
            } catch (Exception ex) {
                Logger.log("Can't set immersive mode");
            }
        }
        activityContext=this;


        // A missing extra yields null. A null title makes the view skip drawing text.
        final String title = (String) getIntent().getSerializableExtra("text");
        final String clickUrl = (String) getIntent().getSerializableExtra("clickUrl");
        getIntent().getSerializableExtra("beacons");
        // The bitmap comes from a static field, not the intent. The view's close() sets that field
        // back to null.
        Bitmap adImage =  ServerSideAd.pendingBitmap;
        adView = new ServerSideAdView(this, title, clickUrl,adImage );
        setContentView(adView);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed() finishes the activity first. close() then clears the shared bitmap
        // and resets the ad manager's show state.
        if(adView!=null) adView.close();
    }

}
