/*
 * Exercises PushNotificationManager's handling of notification JSON from the server feedback.
 * checkServerNotifications validates a notification and keeps STICKY ones in storage under
 * "notification". filterNotification spends one launch of the stored copy each time it is read,
 * until the count or expiry retires it. doActions runs a notification's actions, only preparing
 * them on the fetch pass and acting on the replay pass. Replays are counted from the library's log
 * lines, and setUp waits for earlier threads before giving each test a new activity and no exit
 * listener.
 */
package com.taltavik.riextensions.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.taltavik.host.GameHost;
import com.taltavik.host.StudioServer;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.Idle;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerTest {
    Activity activity;

    @Before
    public void setUp() throws Exception {
        Idle.quiet();
        activity = ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushNotificationManager.exitListener = null;
    }

    @After
    public void tearDown() {
        ExtensionManager.serverFeedback = null;
    }

    /**
     * Builds a valid STICKY notification with the given signature and launch count; extra is
     * spliced in before the closing brace, so it must begin with a comma.
     */
    static String note(String signature, int launches, String extra) {
        return "{signature:" + signature + ",maximum_launch_count:" + launches
                + ",expire_on_time:'9999999999999',notification_type:STICKY" + extra + "}";
    }

    /**
     * The stored notification as JSON, or null when none is kept.
     */
    static JSONObject stored() throws Exception {
        String s = NetworkUtils.getValue("notification", null);
        return s == null ? null : new JSONObject(s);
    }

    private static void receive(String notification) throws Exception {
        // The feedback is set first because checkServerNotifications reads the notification from
        // it.
        ExtensionManager.serverFeedback = new JSONObject("{notification:" + notification + "}");
        PushNotificationManager.checkServerNotifications();
    }

    /** How many times a stored notification was taken up for its actions. */
    private static long replays() {
        // Counts log lines under the tag RIExtensions that carry this message, one per time a
        // stored notification is taken up.
        return ShadowLog.getLogsForTag("RIExtensions").stream().filter(l -> l.msg.contains("PushMessageManager >>> notificationToPrecess")).count();
    }

    @Test
    public void stickyNotificationFromTheFeedbackIsStoredAndReplayedOnTheNextLaunch() throws Exception {
        StudioServer.start();
        NetworkUtils.setValue("userConsent", "true");
        GameHost host = new GameHost();
        // The stand-in's feedback.json holds it with 20 launches.
        Idle.frames(host, () -> replays() == 1);
        assertEquals("promo-menu-1", stored().getString("signature"));
        // The first take-up spends one of the 20 launches, leaving 19.
        assertEquals(19, stored().getInt("maximum_launch_count"));

        Idle.leave(host);
        // The first start's threads must end before the second host starts, or they could still
        // act on the stored notification.
        Idle.quiet();
        host = new GameHost();
        Idle.frames(host, () -> replays() == 2);
        assertEquals(2, replays());
        // The second launch spends another, leaving 18.
        assertEquals(18, stored().getInt("maximum_launch_count"));
        Idle.leave(host);
    }

    @Test
    public void invalidNotificationsAreDroppedAndSignaturesDecideReplacement() throws Exception {
        ExtensionManager.inForeground = false;
        // The first four each lack one of signature, launch count, expiry and type; the next three
        // name another package or an app version range that excludes this build, which the
        // accepted note below shows lies between 1.0 and 1.0.1.
        String[] invalid = {
                "{maximum_launch_count:2,expire_on_time:'9999999999999',notification_type:STICKY,actions:[]}",
                "{signature:a,expire_on_time:'9999999999999',notification_type:STICKY,actions:[]}",
                "{signature:a,maximum_launch_count:2,notification_type:STICKY,actions:[]}",
                "{signature:a,maximum_launch_count:2,expire_on_time:'9999999999999',actions:[]}",
                note("a", 2, ",target_packageName:other.app"),
                note("a", 2, ",minimum_appVersionName:'1.1'"),
                note("a", 2, ",maximum_appVersionName:'0.9.9'"),
        };
        for (String n : invalid) {
            receive(n);
            // The note itself is the failure message, so a failing case names the input that was
            // kept.
            assertNull(n, stored());
        }
        // A NON-STICKY one is valid but not kept.
        receive(note("n", 2, "").replace("STICKY", "NON-STICKY"));
        assertNull(stored());
        // The package matches and the version range 1.0 to 1.0.1 holds the app, so this one is
        // stored.
        receive(note("a", 2, ",target_packageName:com.taltavik.app,minimum_appVersionName:'1.0',maximum_appVersionName:'1.0.1'"));
        assertEquals("a", stored().getString("signature"));
        // The same signature keeps the stored copy and its count; another one replaces it.
        receive(note("a", 5, ""));
        // The stored count stays 2, not the 5 of the new copy.
        assertEquals(2, stored().getInt("maximum_launch_count"));
        receive(note("b", 5, ""));
        assertEquals("b", stored().getString("signature"));
        assertEquals(5, stored().getInt("maximum_launch_count"));
    }

    @Test
    public void launchCountAndExpiryLimitTheStoredNotification() throws Exception {
        NetworkUtils.setValue("notification", note("s", 1, ""));
        // A stored count of 1 is still usable: the stored JSON comes back and the count drops to
        // 0.
        assertEquals("s", new JSONObject(PushNotificationManager.filterNotification("notification")).getString("signature"));
        assertEquals(0, stored().getInt("maximum_launch_count"));
        // At 0 the key name comes back in place of the notification, and the count still drops, to
        // -1.
        assertEquals("notification", PushNotificationManager.filterNotification("notification"));
        assertEquals(-1, stored().getInt("maximum_launch_count"));
        // Checking without update spends nothing; an unreadable count counts as spent.
        assertFalse(PushNotificationManager.isLaunchLimitReached(new JSONObject("{maximum_launch_count:3}"), false));
        assertEquals(-1, stored().getInt("maximum_launch_count"));
        assertTrue(PushNotificationManager.isLaunchLimitReached(new JSONObject("{maximum_launch_count:x}"), false));

        // This note's expiry is one that filterNotification treats as past, so the key comes back
        // and the stored copy is deleted.
        NetworkUtils.setValue("notification", note("s", 3, ",expire_on_time:'1',actions:[]"));
        assertEquals("notification", PushNotificationManager.filterNotification("notification"));
        assertNull(stored());
        // An expired dialog leaves the stored notification alone.
        NetworkUtils.setValue("notification", note("s", 3, ""));
        NetworkUtils.setValue("dialog", note("d", 3, ",expire_on_time:'1',actions:[]"));
        // Only the entry under the asked key is checked, so "notification" keeps its signature.
        assertEquals("dialog", PushNotificationManager.filterNotification("dialog"));
        assertEquals("s", stored().getString("signature"));
    }

    @Test
    public void fetchPassOnlyPreparesAndReplayPassActs() throws Exception {
        // A url action on the ui thread, an impressionURL and a dialogbox titled T.
        JSONArray actions = new JSONArray("[{type:url,thread:ui,url:'http://promo.example/impressionPromo'},"
                + "{type:impressionURL,url:'market://a'},{type:dialogbox,dialogbox:{title:T,body:B}}]");
        // On the fetch pass nothing is started and no dialog is shown.
        PushNotificationManager.doActions(actions, true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // put appends a fourth url action to the same array; on the replay pass only that one
        // starts an activity, and the second read shows no other was started.
        PushNotificationManager.doActions(actions.put(new JSONObject("{type:url,thread:ui,url:'market://b'}")), false);
        assertEquals("market://b", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("T", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With an exit listener the activity is left running.
        PushNotificationManager.exitListener = new ExitListener() {};
        // With an exit listener set, the exit action leaves the activity running.
        PushNotificationManager.doActions(new JSONArray("[{type:exit}]"), false);
        assertFalse(activity.isFinishing());
        PushNotificationManager.exitListener = null;
        PushNotificationManager.doActions(new JSONArray("[{type:exit}]"), false);
        // Without a listener the same exit action finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
