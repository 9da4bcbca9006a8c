package com.taltavik.riextensions.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taltavik.riextensions.ExtensionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Before
    public void setUp() {
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void versionsCompareNumericallyPartByPartAgainstTheApp() throws Exception {
        assertEquals("1.0", NetworkUtils.getVersion());
        assertEquals(0, NetworkUtils.compareAppVersion("1.0"));
        assertEquals(0, NetworkUtils.compareAppVersion(" 1.0.0 "));
        assertEquals(0, NetworkUtils.compareAppVersion("1"));
        assertEquals(1, NetworkUtils.compareAppVersion("1.10"));
        assertEquals(1, NetworkUtils.compareAppVersion("1.0.1"));
        assertEquals(-1, NetworkUtils.compareAppVersion("0.9"));
        assertEquals(1, NetworkUtils.compareAppVersion("2b"));
        assertEquals(-1, NetworkUtils.compareAppVersion("beta.9"));
    }

    @Test
    public void requestParametersCarryTheAppAndEncode() {
        ExtensionManager.launchCount = 3;
        ExtensionManager.userConsent = true;
        ConfigStore params = NetworkUtils.createConfigStore(false);
        assertEquals("com.taltavik.app", params.get("packageName"));
        assertEquals("1.0", params.get("appVersion"));
        assertEquals(3, params.get("launchCount"));
        assertEquals(true, params.get("userConsent"));
        assertFalse(params.contains("deviceModel"));
        assertTrue(NetworkUtils.createConfigStore(true).contains("osVersion"));

        ConfigStore one = new ConfigStore();
        one.put("spot name", "a&b=c/é");
        assertEquals("spot+name=a%26b%3Dc%2F%C3%A9", NetworkUtils.encodeParams(one));
        one.put("n", 2);
        String form = NetworkUtils.encodeParams(one);
        assertTrue(form.equals("n=2&spot+name=a%26b%3Dc%2F%C3%A9") || form.equals("spot+name=a%26b%3Dc%2F%C3%A9&n=2"));
        assertEquals("", NetworkUtils.encodeParams(new ConfigStore()));

        String xml = NetworkUtils.serialize(one);
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<params>") && xml.endsWith("</params>"));
        assertTrue(xml, xml.contains("<param name=\"spot name\">a&amp;b=c/é</param>") && xml.contains("<param name=\"n\">2</param>"));
    }

    @Test
    public void storedValuesRoundTripAndFilesCopyFromTheBundle() throws Exception {
        NetworkUtils.setValue("k", "v");
        assertEquals("v", NetworkUtils.getValue("k", "d"));
        NetworkUtils.remove("k");
        assertEquals("d", NetworkUtils.getValue("k", "d"));

        java.io.File dir = new java.io.File(ExtensionManager.activity.getFilesDir(), "a/b");
        assertTrue(NetworkUtils.copyAsset("assets/menuview/skeleton.atlas", dir + "/s.atlas"));
        assertTrue(new java.io.File(dir, "s.atlas").length() > 0);
        assertFalse(new java.io.File(dir, "s.atlas.part").exists());
        assertFalse(NetworkUtils.copyAsset("assets/none.png", dir + "/n.png"));
        assertTrue(NetworkUtils.delete(dir.getParentFile()));
        assertFalse(dir.exists());
    }
}
