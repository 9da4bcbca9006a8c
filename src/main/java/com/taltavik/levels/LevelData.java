/*
 * Keeps level progress and per-level settings in static state. loadLevelData must run first: it
 * gives the seven storage blocks s0–s6 defaults where they are missing, joins them into levelStars
 * so the character at index n is level n's digit, and sets currentLevel from countUnlockedLevels.
 * saveLevelStars then updates that buffer for currentLevel, unlocks the next level, and writes
 * back the changed ten-character blocks and the level's best time, which getBestTimeText formats.
 * getBackgroundPath and setLevelThresholds read currentLevel to pick a theme, colours and three
 * limits, and applyTheme writes the colours into BodyRegistry and GamePlayView.
 */
package com.taltavik.levels;

import com.taltavik.cache.GameStorage;
import com.taltavik.cache.Logger;
import com.taltavik.core.BodyRegistry;
import com.taltavik.core.RgbColor;

public final class LevelData {

    /**
     * Level being played or selected; loadLevelData overwrites this default, and LevelSelectScreen
     * sets it to the chosen tile's number.
     */
    public static int currentLevel = 3; //starts from 1
    /**
     * The three limits are set only by setLevelThresholds; a level outside 1–50 leaves the
     * previous values in place.
     */
    public static  int minStarLimit;
    public static  int midStarLimit;
    public static  int maxStarLimit;
    /**
     * Four 0–255 components, replaced by getBackgroundPath with the colour of the current level's
     * range.
     */
    public static int[] themeColors ={255,255,255,255};

    /**
     * Written by getBackgroundPath and read by applyTheme; only 3 and 4 have their own branch, and
     * every other value gives the maroon theme.
     */
    public static int themeIndex;
    /**
     * One digit per level, indexed by level number: index 0 is the leading space of block s0, so
     * level 1 sits at index 1. saveLevelStars writes 4 into the next level when its digit is 0,
     * and writes 5 for a zero-star result; countUnlockedLevels stops at the first 0. Null until
     * loadLevelData runs.
     */
    private static StringBuffer levelStars;

    public static int getCurrentLevel(){
        return currentLevel == 1?1:currentLevel;
    }


    /**
     * Writes straight into GamePlayView.instance, so that instance must exist before any
     * getBackgroundPath call, or this throws a NullPointerException.
     */
    private static void applyTheme(){

        if(themeIndex == 3){
            //Blue COlor
             BodyRegistry.bodyColor = new RgbColor(33, 125,255);
             GamePlayView.instance.hintColor = new RgbColor(0,0,255);
             GamePlayView.instance.levelColor = new RgbColor(0, 6, 124);


        }else if(themeIndex == 4){
            //Dark Green

            BodyRegistry.bodyColor = new RgbColor(0, 127, 70);
            GamePlayView.instance.hintColor = new RgbColor(47, 79, 79);
            GamePlayView.instance.levelColor = new RgbColor(0, 51, 25);
        }else {
            //dark Maroon
            GamePlayView.instance.hintColor = new RgbColor(255,255,255);
            BodyRegistry.bodyColor = RgbColor.MAROON;
            GamePlayView.instance.levelColor = new RgbColor(139, 0, 0);
        }


    }
    /**
     * Every call, not just a path lookup, sets themeIndex, applies the colours and replaces
     * themeColors. Levels 1–8 use theme 2 and 17–24 theme 1 (both take the maroon branch), 9–16
     * theme 3 and 25–38 theme 4; any other value, including 0 and 39–50, falls through to the snow
     * settings. Example: level 30 sets theme 4 (dark green), themeColors {7,247,6,255}, and
     * returns the jungle image.
     */
    public static String getBackgroundPath(){

        if(currentLevel >0 && currentLevel<=8 )
        {
            themeIndex = 2;
            applyTheme();
            themeColors =new int[]{255,35,24,255};
            return "/images/Backgrounds/mountains.png";

        }else if (currentLevel >=9 && currentLevel<=16){
            themeIndex = 3;
            applyTheme();
            themeColors =new int[]{140,120,255,255};
            return "/images/Backgrounds/snow.png";

        }else if(currentLevel >=17 && currentLevel<=24){
            themeIndex = 1;
            applyTheme();
            themeColors =new int[]{247,80,25,255};
            return "/images/Backgrounds/desert.png";

        }else if(currentLevel >=25 && currentLevel<=38){
            themeIndex = 4;
            applyTheme();
            themeColors =new int[]{7,247,6,255};
            return "/images/Backgrounds/jungle.png";

        }
        themeIndex=3;
        applyTheme();
        themeColors =new int[]{140,120,255,255};

        return "/images/Backgrounds/snow.png";
    }


    /**
     * Fills the three limits from a fixed table keyed on currentLevel, so call it after
     * currentLevel changes. The order of the three varies across the table: level 1 gives mid 12,
     * max 10, min 7, while level 40 gives mid 44, max 55, min 44. Levels outside 1–50 match no
     * branch and keep whatever was set before.
     */
    public static void setLevelThresholds(){
        if(currentLevel == 1){
            midStarLimit = 12;
            maxStarLimit = 10;
            minStarLimit = 7;
        }else if (currentLevel == 2){
            midStarLimit = 15;
            maxStarLimit = 12;
            minStarLimit = 10;
        }else if (currentLevel == 3){
            midStarLimit = 15;
            maxStarLimit = 12;
            minStarLimit = 10;
        }else if (currentLevel == 4){
            midStarLimit = 23;
            maxStarLimit = 20;
            minStarLimit = 18;
        }else if (currentLevel == 5){
            midStarLimit = 15;
            maxStarLimit = 12;
            minStarLimit = 10;
        }else if (currentLevel == 6){
            midStarLimit = 18;
            maxStarLimit = 15;
            minStarLimit = 12;
        }else if (currentLevel == 7){
            midStarLimit = 18;
            maxStarLimit = 15;
            minStarLimit = 12;
        }else if (currentLevel == 8){
            midStarLimit = 28;
            maxStarLimit = 25;
            minStarLimit = 20;
        }else if (currentLevel == 9){
            midStarLimit = 18;
            maxStarLimit = 15;
            minStarLimit = 13;
        }else if (currentLevel == 10){
            midStarLimit = 15;
            maxStarLimit = 12;
            minStarLimit = 10;
        }else if (currentLevel == 11){
            midStarLimit = 15;
            maxStarLimit = 12;
            minStarLimit = 10;
        }else if (currentLevel == 12){
            midStarLimit = 15;
            maxStarLimit = 12;
            minStarLimit = 10;
        }else if (currentLevel == 13){
            midStarLimit = 23;
            maxStarLimit = 20;
            minStarLimit = 17;
        }else if (currentLevel == 14){
            midStarLimit = 25;
            maxStarLimit = 22;
            minStarLimit = 20;
        }else if (currentLevel == 15){
            midStarLimit = 15;
            maxStarLimit = 12;
            minStarLimit = 10;
        }else if (currentLevel == 16){
            midStarLimit = 20;
            maxStarLimit = 16;
            minStarLimit = 14;
        }else if (currentLevel == 17){
            midStarLimit = 9;
            maxStarLimit = 7;
            minStarLimit = 5;
        }else if (currentLevel == 18){
            midStarLimit = 25;
            maxStarLimit = 23;
            minStarLimit = 21;
        }else if (currentLevel == 19){
            midStarLimit = 22;
            maxStarLimit = 18;
            minStarLimit = 15;
        }else if (currentLevel == 20){
            midStarLimit = 30;
            maxStarLimit = 28;
            minStarLimit = 26;
        }else if (currentLevel == 21 ){
            midStarLimit = 42;
            maxStarLimit = 40;
            minStarLimit = 38;
        }else if (currentLevel == 22 ){
            midStarLimit = 16;
            maxStarLimit = 14;
            minStarLimit = 12;
        }else if (currentLevel == 23 ){
            midStarLimit = 45;
            maxStarLimit = 43;
            minStarLimit = 41;
        }else if (currentLevel == 24 ){
            midStarLimit = 45;
            maxStarLimit = 43;
            minStarLimit = 41;
        }else if (currentLevel == 25 ){
            midStarLimit = 25;
            maxStarLimit = 23;
            minStarLimit = 21;
        }else if (currentLevel == 26 ){
            midStarLimit = 50;
            maxStarLimit = 48;
            minStarLimit = 46;
        }else if (currentLevel == 27 ){
            midStarLimit = 35;
            maxStarLimit = 33;
            minStarLimit = 29;
        }else if (currentLevel == 28 ){
            midStarLimit = 8;
            maxStarLimit = 10;
            minStarLimit = 12;
        }else if (currentLevel == 29 ){
            midStarLimit = 25;
            maxStarLimit = 22;
            minStarLimit = 20;
        }else if (currentLevel == 30 ){
            midStarLimit = 25;
            maxStarLimit = 23;
            minStarLimit = 21;
        }else if (currentLevel == 31 ){
            midStarLimit = 30;
            maxStarLimit = 25;
            minStarLimit = 23;
        }else if (currentLevel == 32 ){
            midStarLimit = 35;
            maxStarLimit = 40;
            minStarLimit = 35;
        }else if (currentLevel == 33 ){
            midStarLimit = 25;
            maxStarLimit = 28;
            minStarLimit = 25;
        }else if (currentLevel == 34 ){
            midStarLimit = 22;
            maxStarLimit = 27;
            minStarLimit = 22;
        }else if (currentLevel == 35 ){
            midStarLimit = 55;
            maxStarLimit = 65;
            minStarLimit = 55;
        }else if (currentLevel == 36 ){
            midStarLimit = 12;
            maxStarLimit = 15;
            minStarLimit = 12;
        }else if (currentLevel == 37 ){
            midStarLimit = 48;
            maxStarLimit = 55;
            minStarLimit = 48;
        }else if (currentLevel == 38 ){
            midStarLimit = 60;
            maxStarLimit = 55;
            minStarLimit = 60;
        }else if (currentLevel == 39 ){
            midStarLimit = 54;
            maxStarLimit = 60;
            minStarLimit = 54;
        }else if (currentLevel == 40 ){
            midStarLimit = 44;
            maxStarLimit = 55;
            minStarLimit = 44;
        }else if (currentLevel == 41 ){
            midStarLimit = 50;
            maxStarLimit = 60;
            minStarLimit = 50;
        }else if (currentLevel == 42 ){
            midStarLimit = 50;
            maxStarLimit = 60;
            minStarLimit = 50;
        }else if (currentLevel == 43 ){
            midStarLimit = 90;
            maxStarLimit = 95;
            minStarLimit = 90;
        }else if (currentLevel == 44 ){
            midStarLimit = 25;
            maxStarLimit = 30;
            minStarLimit = 25;
        }else if (currentLevel == 45 ){
            midStarLimit = 60;
            maxStarLimit = 70;
            minStarLimit = 60;
        }else if (currentLevel == 46 ){
            midStarLimit = 20;
            maxStarLimit = 25;
            minStarLimit = 20;
        }else if (currentLevel == 47 ){
            midStarLimit = 60;
            maxStarLimit = 70;
            minStarLimit = 60;
        }else if (currentLevel == 48 ){
            midStarLimit = 40;
            maxStarLimit = 45;
            minStarLimit = 40;
        }else if (currentLevel == 49 ){
            midStarLimit = 60;
            maxStarLimit = 65;
            minStarLimit = 60;
        }else if (currentLevel == 50 ){
            midStarLimit = 55;
            maxStarLimit = 60;
            minStarLimit = 55;
        }
    }
    /**
     * Records a result for currentLevel; loadLevelData must have filled levelStars first. The
     * stored digit is replaced when it is 4 or 5 or lower than newStars, and zero stars are stored
     * as 5. Example: old 2 with newStars 3 writes '3'; old 2 with newStars 0 keeps '2'; old 4 with
     * newStars 0 writes '5'.
     */
    public static void saveLevelStars(int newStars, int time) {
        Logger.log("changeAndSaveLevelData -- newNoOfStars: "+ newStars,Logger.LEVEL_INFO);
        //if new star value is grater than old, save it.
        String oldStarString = "" + levelStars.charAt(currentLevel);
        int oldStar = Integer.parseInt(oldStarString);
        int star = (newStars == 0) ? 5 : newStars;

        if (oldStar == 4 || oldStar == 5 || oldStar < newStars) {
            // Adding the code of '0' turns the value into its digit character, e.g. 3 + '0' gives
            // '3'. A newStars above 9 would store a non-digit that later Integer.parseInt and
            // Byte.parseByte calls reject.
            star += '0';
            char newStar = (char) star;
            levelStars.setCharAt(currentLevel, newStar);
        }

        // Best times are stored under the bare level number as the key. With no stored value,
        // 100000 is used, and the smaller of the two is kept: a first run of 120000 stores 100000,
        // and a later run of 90000 replaces it.
        String oldTime = GameStorage.readValue(currentLevel + "", null);
        int oldLevelTime = Integer.parseInt(oldTime == null ? "100000" : oldTime);
        int newLevelTime = time < oldLevelTime ? time : oldLevelTime;

        // When player plays the level farther to the previously unlocked level , unlock the new consecutive level.
        int nextLevel = currentLevel + 1;
        // Unlocking only turns a 0 into 4, so a level already played keeps its digit, and level 50
        // has no successor. The buffer changes before the block writes below, so they persist the
        // new digit.
        if (nextLevel <= 50 && levelStars.charAt(nextLevel) == '0') {
            levelStars.setCharAt((nextLevel), '4');
            //At level 10,20,30,40,50.
            if (currentLevel / 10 != nextLevel / 10) {
                GameStorage.writeValue("s" + nextLevel / 10, getStarsBlock(nextLevel));
            }
        }
        // Block key s(n/10) holds levelStars indexes 10·(n/10) to 10·(n/10)+9; e.g. level 23 is
        // saved as s2 from indexes 20–29.
        GameStorage.writeValue("s" + currentLevel / 10, getStarsBlock(currentLevel));
        //Saving new level data.
        GameStorage.writeValue(currentLevel + "", newLevelTime + "");
    }

    /**
     * Returns the ten digits of the block containing index levelStar, or an empty string for any
     * index outside 0–59. The substring bounds need levelStars to hold at least 60 characters,
     * which is true when s0–s5 are ten characters each.
     */
    private static String getStarsBlock(int levelStar) {
        if (levelStar >= 0 && levelStar <= 9) {
            return levelStars.toString().substring(0, 10);
        } else if (levelStar >= 10 && levelStar <= 19) {
            return levelStars.toString().substring(10, 20);
        } else if (levelStar >= 20 && levelStar <= 29) {
            return levelStars.toString().substring(20, 30);
        } else if (levelStar >= 30 && levelStar <= 39) {
            return levelStars.toString().substring(30, 40);
        } else if (levelStar >= 40 && levelStar <= 49) {
            return levelStars.toString().substring(40, 50);
        } else if (levelStar >= 50 && levelStar <= 59) {
            return levelStars.toString().substring(50, 60);
        }
        return "";
    }

    /**
     * Each block key gets a default only when missing, so saved progress survives; s0 starts with
     * a space so that level numbers index the joined string directly.
     */
    public static void loadLevelData() {

        if (GameStorage.readValue("s0", null) == null) {
            GameStorage.writeValue("s0", " 000000000");
        }
        if (GameStorage.readValue("s1", null) == null) {
            GameStorage.writeValue("s1", "0000000000");
        }
        if (GameStorage.readValue("s2", null) == null) {
            GameStorage.writeValue("s2", "0000000000");
        }
        // s3 is reset to ten zeros also when its stored value is a single character, keeping
        // indexes 30–39 in line.
        if (GameStorage.readValue("s3", null) == null || (GameStorage.readValue("s3", null).length() == 1)) {
            GameStorage.writeValue("s3", "0000000000");
        }
        if (GameStorage.readValue("s4", null) == null) {
            GameStorage.writeValue("s4", "0000000000");
        }
        if (GameStorage.readValue("s5", null) == null) {
            GameStorage.writeValue("s5", "0000000000");
        }
        // s6 adds one character at index 60, after block s5.
        if (GameStorage.readValue("s6", null) == null)
            GameStorage.writeValue("s6", "0");

        // The joined string lines up with level numbers only while s0–s5 each hold exactly ten
        // characters; a shorter block would shift every later level.
        String levelStarsString = GameStorage.readValue("s0", null) + GameStorage.readValue("s1", null) + GameStorage.readValue("s2", null) +
                GameStorage.readValue("s3", null) + GameStorage.readValue("s4", null) + GameStorage.readValue("s5", null) + GameStorage.readValue("s6", null);

        Logger.log("Fetching level data: " + levelStarsString,Logger.LEVEL_INFO);

        levelStars = new StringBuffer(levelStarsString);
        // currentLevel becomes the level before the first 0 digit, with a floor of 1.
        currentLevel  = countUnlockedLevels();
        Logger.log("maxUnlocked:"+currentLevel, Logger.LEVEL_INFO);
    }

    /**
     * Returns null when no time is stored for currentLevel. The value is treated as milliseconds
     * and shown as two-digit minutes and seconds: 83500 becomes 83 s, then "01:23"; 100 minutes or
     * more gives three minute digits.
     */
    public static String getBestTimeText() {
        String bestTime = null;
        String bestTimeString = GameStorage.readValue(currentLevel + "", null);
        if (bestTimeString != null) {
            int time = Integer.parseInt(bestTimeString);
            time /= 1000;
            int minutes = time / 60;
            int seconds = time % 60;
            bestTime = (minutes < 10 ? "0" + minutes : minutes + "") + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
        }

        return bestTime;

    }

    /**
     * Parses the single character at index level. Needs loadLevelData first; level 0 reads the
     * leading space, and Byte.parseByte throws NumberFormatException.
     */
    public static byte getStarCount(byte level) {
        return Byte.parseByte("" + levelStars.charAt(level));
    }

    /**
     * Scans levels 1–50 and returns one less than the first level whose digit is 0, with a floor
     * of 1. Example: digits 3, 2, 4, 0 for levels 1–4 stop at i = 4 and give 3; a 0 at level 1
     * gives max(1, 0) = 1.
     */
    private static int countUnlockedLevels() {
        byte noOfUnlockedLevels = 1;
        for (byte i = 1; i <= 50; i++) {
            if (getStarCount(i) == 0) {
                noOfUnlockedLevels = (byte) Math.max(1, (i - 1));
                break;
            }
        }
        return noOfUnlockedLevels;
    }
}
