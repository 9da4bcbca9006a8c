package com.taltavik.riextensions.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void eventParametersGoOutWithUnderscoresForSpacesAndOnlyForTheirEvent() throws Exception {
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        Field field = AnalyticsManager.class.getDeclaredField("eventParams");
        field.setAccessible(true);
        Map<?, ?> sent = (Map<?, ?>) field.get(null);

        ConfigStore level = new ConfigStore();
        level.put("level name", "Desert 2");
        level.put("stars", 3);
        AnalyticsManager.logEvent("Level Done", level);
        assertEquals(Map.of("level_name", "Desert_2", "stars", "3"), sent);

        ConfigStore rate = new ConfigStore();
        rate.put("rated", true);
        AnalyticsManager.logEvent("RateApp", rate);
        assertEquals(Map.of("rated", "true"), sent);
    }
}
