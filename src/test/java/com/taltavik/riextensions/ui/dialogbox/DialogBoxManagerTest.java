/*
 * Robolectric tests of the library's alert dialogs, read through ShadowAlertDialog. The first test
 * runs the game on GameHost against StudioServer until the dialog from the server's feedback
 * shows. It then clicks the dialog's action button and checks the browser intent, the stored
 * launch count and what PushNotificationManager.filterNotification answers. The other two tests
 * pass small JSON to DialogBoxManager.showDialog and check the defaults it fills in.
 * ExtensionManager.activity is static and is set at the start of each test.
 */
package com.taltavik.riextensions.ui.dialogbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taltavik.host.GameHost;
import com.taltavik.host.StudioServer;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.Idle;
import com.taltavik.riextensions.notification.PushNotificationManager;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogBoxManagerTest {

    /**
     * serverFeedback is static on ExtensionManager; clearing it keeps what one test's run left
     * there from reaching the next test.
     */
    @After
    public void tearDown() {
        ExtensionManager.serverFeedback = null;
    }

    /**
     * Buttons are the children of the LinearLayout that is the dialog's custom view, in the order
     * of the JSON buttons array. For example, with {text:Later} first, Later is at index 0.
     */
    private static Button button(AlertDialog dialog, int i) {
        return (Button) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(i);
    }

    @Test
    public void serverDialogShowsAtStartAndItsButtonRunsItsActionsWithinItsLaunchLimit() throws Exception {
        Idle.quiet();
        // StudioServer is started before GameHost is built, because GameHost's constructor already
        // sets up the launcher Activity and runs the game's create().
        StudioServer.start();
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkUtils.setValue("userConsent", "true");
        GameHost host = new GameHost();
        // The stand-in's feedback.json holds the dialog.
        Idle.frames(host, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New tracks", shadowOf(dialog).getTitle().toString());
        assertEquals("Ten new tracks are out.", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", button(dialog, 0).getText().toString());

        button(dialog, 1).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // reads the same one.
        Idle.frames(host, () -> shadowOf(host.activity).peekNextStartedActivity() != null);
        assertFalse(dialog.isShowing());
        assertEquals("http://games-backend.example/news.html", shadowOf(host.activity).getNextStartedActivity().getDataString());
        // Two launches: this one spent one, the next shows it, then it is spent.
        assertEquals(1, new JSONObject(NetworkUtils.getValue("dialog", null)).getInt("maximum_launch_count"));
        assertEquals("news-1", new JSONObject(PushNotificationManager.filterNotification("dialog")).getString("signature"));
        // Asked a second time for the same key, filterNotification answers the bare key rather
        // than the stored JSON.
        assertEquals("dialog", PushNotificationManager.filterNotification("dialog"));
        Idle.leave(host);
    }

    @Test
    public void dialogWithoutTitleOrButtonsGetsTheDefaultsAndNeedsAButton() throws Exception {
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogBoxManager.showDialog(new JSONObject("{body:Hello}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Example Studio", shadowOf(dialog).getTitle().toString());
        assertEquals(1, ((LinearLayout) shadowOf(dialog).getView()).getChildCount());
        assertEquals("OK", button(dialog, 0).getText().toString());
        // The dialog is not cancelable, so the back key and an outside touch do not dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void buttonsWithoutTextOrActionsStillShowTheDialog() throws Exception {
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogBoxManager.showDialog(new JSONObject("{title:T,body:B,buttons:[{text:Later},{actions:[]}]}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Later", button(dialog, 0).getText().toString());
        // A button with no text gets an empty label, not a default such as OK.
        assertEquals("", button(dialog, 1).getText().toString());
        button(dialog, 0).performClick();
        assertFalse(dialog.isShowing());
    }
}
