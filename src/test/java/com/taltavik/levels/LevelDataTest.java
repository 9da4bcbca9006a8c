/*
 * Checks LevelData's progress rules directly against GameStorage, without a launcher. Progress is
 * kept as blocks of ten characters, one per level: s0 holds levels 1 to 9 after a leading space,
 * and each later block holds ten more levels. A character is 0 for locked, 4 for unlocked, 5 for
 * finished without a star, or 1 to 3 stars. loadLevelData must run first in each test to create or
 * repair the blocks, and saveLevelStars then writes for LevelData.currentLevel.
 */
package com.taltavik.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taltavik.StandIns;
import com.taltavik.cache.GameStorage;
import com.taltavik.core.BodyRegistry;

import org.junit.Before;
import org.junit.Test;

public class LevelDataTest {

    @Before
    public void firstStart() {
        // Fresh storage before each test, so every test starts as a first start.
        StandIns.storage();
    }

    private static int stars(int level) {
        return LevelData.getStarCount((byte) level);
    }

    @Test
    public void clearingALevelSavesStarsAndTimeAndUnlocksTheNext() {
        LevelData.loadLevelData();
        assertEquals(1, LevelData.currentLevel);
        assertEquals(" 000000000", GameStorage.readValue("s0", null));
        assertEquals("0000000000", GameStorage.readValue("s5", null));
        assertNull(LevelData.getBestTimeText());

        // Two stars in 65400 ms: level 1 gets 2, level 2 becomes 4, and 65.4 seconds shows as
        // 01:05.
        LevelData.saveLevelStars(2, 65400);
        assertEquals(" 240000000", GameStorage.readValue("s0", null));
        assertEquals("01:05", LevelData.getBestTimeText());

        // The next start begins on the last unlocked level.
        LevelData.loadLevelData();
        assertEquals(2, LevelData.currentLevel);
        assertEquals(2, stars(1));
        assertEquals(4, stars(2));
        assertEquals(0, stars(3));
    }

    @Test
    public void replaysKeepTheMostStarsAndTheFastestTime() {
        LevelData.loadLevelData();
        // Level 1 keeps 90000 ms, which is the 01:30 read back at the end.
        LevelData.saveLevelStars(1, 90000);
        LevelData.currentLevel = 2;
        LevelData.saveLevelStars(0, 50000);
        assertEquals(5, stars(2)); // finished, no star
        // Three stars replace the earlier none although 125000 ms is slower, and the best time
        // stays 00:50, so stars and time are kept apart.
        LevelData.saveLevelStars(3, 125000);
        assertEquals(3, stars(2));
        assertEquals("00:50", LevelData.getBestTimeText());
        LevelData.saveLevelStars(1, 20000);
        LevelData.saveLevelStars(0, 30000);
        assertEquals(3, stars(2));
        assertEquals("00:20", LevelData.getBestTimeText());
        // Replaying level 1 leaves progress further on alone.
        LevelData.currentLevel = 1;
        // Level 1's three stars replace its one, while level 2's 3 and level 3's unlocked 4 are
        // left as they were.
        LevelData.saveLevelStars(3, 99000);
        assertEquals(" 334000000", GameStorage.readValue("s0", null));
        assertEquals("01:30", LevelData.getBestTimeText());
    }

    @Test
    public void blocksOfTenAcrossLevelBoundariesAndOldSaves() {
        GameStorage.writeValue("s0", " 333333334");
        GameStorage.writeValue("s3", "3"); // an old one-character block is reset, not shifted
        GameStorage.sharedKeys.add("s4"); // shared keys live in the second store
        LevelData.loadLevelData();
        // The last character of s0, a 4, is level 9, so the start is on level 9; s4 is written to
        // savedPrefs only.
        assertEquals(9, LevelData.currentLevel);
        assertEquals("0000000000", GameStorage.readValue("s3", null));
        assertEquals("0000000000", GameStorage.savedPrefs.getString("s4", null));
        assertNull(GameStorage.prefs.getString("s4", null));

        // Level 9 is the last of s0; level 10, which it unlocks, is the first of s1.
        LevelData.saveLevelStars(2, 1000);
        assertEquals(" 333333332", GameStorage.readValue("s0", null));
        assertEquals("4000000000", GameStorage.readValue("s1", null));
        LevelData.loadLevelData();
        assertEquals(10, LevelData.currentLevel);

        // Level 50 is the last: nothing after it is unlocked.
        LevelData.currentLevel = 50;
        // Level 50's stars land as the first character of s5, and no later block is given an
        // unlock.
        LevelData.saveLevelStars(2, 1000);
        assertEquals("2000000000", GameStorage.readValue("s5", null));
        assertEquals("0", GameStorage.readValue("s6", null));
    }

    @Test
    public void backgroundAndColoursFollowTheLevelNumber() throws Exception {
        // The assertions below read colours from GamePlayView.instance, so a bare instance is put
        // there before any level is set.
        GamePlayView.instance = StandIns.bare(GamePlayView.class);
        int[] levels = {1, 8, 9, 16, 17, 24, 25, 38, 39};
        String[] paths = {"mountains", "mountains", "snow", "snow", "desert", "desert", "jungle", "jungle", "snow"};
        int[] bodyBlue = {0, 0, 255, 255, 0, 0, 70, 70, 255};
        for (int i = 0; i < levels.length; i++) {
            LevelData.currentLevel = levels[i];
            assertEquals("/images/Backgrounds/" + paths[i] + ".png", LevelData.getBackgroundPath());
            // The body colour's blue channel changes with the theme, in step with the background
            // path.
            assertEquals(bodyBlue[i], BodyRegistry.bodyColor.blueChannel);
        }
        // The last, level 39, is past the jungle levels and takes the snow theme.
        assertEquals(124, GamePlayView.instance.levelColor.blueChannel);
        // After the loop these colours hold the values for level 39, the last level set.
        assertEquals(140, LevelData.themeColors[0]);
    }
}
