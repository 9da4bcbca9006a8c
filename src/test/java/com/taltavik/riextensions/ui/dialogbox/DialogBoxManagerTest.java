package com.taltavik.riextensions.ui.dialogbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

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

    @After
    public void tearDown() {
        ExtensionManager.serverFeedback = null;
    }

    private static Button button(AlertDialog dialog, int i) {
        return (Button) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(i);
    }

    @Test
    public void serverDialogShowsOnceAndItsButtonRunsItsActions() throws Exception {
        Idle.quiet();
        Activity activity = ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExtensionManager.serverFeedback = new JSONObject("{dialog:{signature:d1,maximum_launch_count:1,"
                + "expire_on_time:'9999999999999',notification_type:STICKY,actions:[{type:dialogbox,dialogbox:"
                + "{title:News,body:'New levels',buttons:[{text:Later,actions:[]},{text:Quit,actions:[{type:exit}]}]}}]}}");
        PushNotificationManager.checkServerNotifications();
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(dialog).getTitle().toString());
        assertEquals("New levels", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", button(dialog, 0).getText().toString());

        button(dialog, 1).performClick();
        Idle.until(activity::isFinishing);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // Its one launch is spent.
        assertEquals(0, new JSONObject(NetworkUtils.getValue("dialog", null)).getInt("maximum_launch_count"));
        assertEquals("dialog", PushNotificationManager.filterNotification("dialog"));
    }

    @Test
    public void dialogWithoutTitleOrButtonsGetsTheDefaultsAndNeedsAButton() throws Exception {
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogBoxManager.showDialog(new JSONObject("{body:Hello}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Example Studio", shadowOf(dialog).getTitle().toString());
        assertEquals(1, ((LinearLayout) shadowOf(dialog).getView()).getChildCount());
        assertEquals("OK", button(dialog, 0).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
