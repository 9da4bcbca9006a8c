/*
 * Covers the consent flow. A first GameHost start with no stored answer shows ConsentDialog's web
 * page, and the answer passed through ConsentWebInterface's JavaScript bridge is stored, counted
 * as the first launch, sent to the server and applied to analytics. The second test calls the
 * bridge directly to show when a changed answer asks for a restart. tearDown waits for the
 * library's threads and clears the server feedback so neither carries into the next test.
 */
package com.taltavik.riextensions.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.taltavik.host.GameHost;
import com.taltavik.host.StudioServer;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.Idle;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConsentWebInterfaceTest {
    Activity activity;

    @Before
    public void setUp() {
        activity = ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Idle.quiet();
        ExtensionManager.serverFeedback = null;
    }

    @Test
    public void firstStartShowsTheConsentPageWhoseAnswerIsStoredAndStartsTheLibrary() throws Exception {
        StudioServer.start();
        GameHost host = new GameHost();
        WebView page = ConsentDialog.consentDialog.findViewById(R.id.dialogWebView);
        assertTrue(ConsentDialog.consentDialog.isShowing());
        assertEquals("file:///android_asset/permission.html", shadowOf(page).getLastLoadedUrl());
        // No launch is counted until the page has been answered.
        assertNull(NetworkUtils.getValue("launchCount", null));

        host.consent(false);
        assertFalse(ConsentDialog.consentDialog.isShowing());
        assertEquals("false", NetworkUtils.getValue("userConsent", null));
        assertEquals(1, ExtensionManager.launchCount);
        assertFalse(AnalyticsManager.consentEnabled);
        // Waits until the server has received the feedback request carrying the first launch and
        // the refusal; frames' result is not checked, so this only waits.
        Idle.frames(host, () -> !StudioServer.received("feedback.php launchCount=1&appVersion=1.0&userConsent=false").isEmpty());
        // Only the first answer counts.
        ConsentWebInterface android = (ConsentWebInterface) shadowOf(page).getJavascriptInterface("Android");
        android.getConsentFromWebView(true);
        assertEquals("false", NetworkUtils.getValue("userConsent", null));
        // The page's privacy link opens in the browser.
        android.openInBrowser("http://games-backend.example/privacy.html");
        assertEquals("http://games-backend.example/privacy.html", shadowOf(host.activity).getNextStartedActivity().getDataString());
        // Lets the start's promo loader end, so it cannot block the next test's start.
        Idle.leave(host);
    }

    @Test
    public void aChangedAnswerFromAnUnknownCountryAsksForARestart() throws Exception {
        // A fresh Dialog is put in consentDialog, since the bridge is called here without a host
        // start.
        ConsentDialog.consentDialog = new Dialog(activity);
        NetworkUtils.setValue("userConsent", "true");
        // The answer matches the stored "true", so no dialog appears.
        new ConsentWebInterface(null, true).getConsentFromWebView(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the second argument false, a differing answer neither changes the stored "true" nor
        // shows a dialog.
        new ConsentWebInterface(null, false).getConsentFromWebView(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("true", NetworkUtils.getValue("userConsent", null));

        // With the second argument true, the changed answer is stored, unknownCountry is set and
        // the "Game Restart" dialog appears.
        new ConsentWebInterface(null, true).getConsentFromWebView(false);
        assertEquals("false", NetworkUtils.getValue("userConsent", null));
        assertEquals("true", NetworkUtils.getValue("unknownCountry", null));
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game Restart", shadowOf(restart).getTitle().toString());
        // Its button recreates the activity a second later.
        ((ViewGroup) shadowOf(restart).getView()).getChildAt(0).performClick();
        // Polls up to 20 s while idling the main looper, so the delayed recreate can run.
        Idle.until(activity::isDestroyed);
        assertTrue(activity.isDestroyed());
    }
}
