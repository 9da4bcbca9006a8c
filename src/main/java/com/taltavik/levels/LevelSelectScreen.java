/*
 * Shows the 50 levels as a paged grid of tiles and turns key, tap and swipe input into page
 * scrolls or a level choice. The constructor lays out 15 tiles per page, each page one screen
 * width further right, and reads each level's digit from LevelData, so LevelData.loadLevelData
 * must have run. goNextPage and goPrevPage snapshot tile positions and set a scroll flag; update
 * then moves every tile a step per frame until a full screen width has passed, and drawBackground
 * draws the tiles not wholly off screen. Picking an unlocked tile sets LevelData.currentLevel and
 * requests screen 502, and going back from page 1 requests screen 501 on the next update.
 */
package com.taltavik.levels;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.Logger;
import com.taltavik.cache.PlatformService;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.BitmapFont;
import com.taltavik.core.Game;
import com.taltavik.core.Scene;
import com.taltavik.core.Vec3;

public final class LevelSelectScreen extends Scene {
    /**
     * Pixels moved per update while scrolling, 6% of the width read at construction; with a width
     * of 800 that is 48, so a page turn takes 17 updates (816 px), and update snaps away the 16 px
     * overshoot.
     */
    float scrollStep = 0.06f * Game.width;
    
    /**
     * Grid origin and gaps are percentages of the screen, converted to pixels once in the
     * constructor, so later changes to these fields do not move the tiles.
     */
    float gridStartXPercent = 12;
    float gridStartYPercent = 24.2f;
    float tileGapXPercent = 3;
    float tileGapYPercent = 3;
    /**
     * 15 tiles per page, so pageCount is 50/15 = 3 rounded up to 4.
     */
    int gridRows = 3;
    int gridCols = 5;
    private SpriteTexture nextPageImage, backButtonImage, backgroundImage, titleImage;
    private BitmapFont pageFont;
    private Vec3 backgroundPos, titlePos, backButtonPos, nextPagePos;
    LabelItem[] levelTiles;
    /**
     * goNextPage and goPrevPage refuse to start while either flag is set, so at most one scroll
     * runs at a time.
     */
    private boolean scrollingForward, scrollingBackward;
    /**
     * Each tile's x at the start of the current scroll, which update uses to detect when the tile
     * has travelled a full screen width.
     */
    private float[] tileStartX;
    /**
     * Set by onSwipe so that the next pointer release only plays a click instead of also being
     * hit-tested as a tap.
     */
    private boolean swipePending = false;
    /**
     * Stays false until a key or pointer press reaches this screen; onPointerReleased ignores
     * releases until then.
     */
    private boolean inputReceived;
    private int currentPage = 1;
    private int pageCount;
    /**
     * Set by goPrevPage on page 1 and acted on in update, which requests screen 501.
     */
    private boolean exitRequested;

    public LevelSelectScreen() {
        id = 506;
        nextPageImage = new SpriteTexture("images/LevelSelect/back-button.png");
        backButtonImage = new SpriteTexture("images/LevelSelect/back-button.png");
        backgroundImage = new SpriteTexture("/images/Backgrounds/desert.png");
        titleImage = new SpriteTexture("images/LevelSelect/level_select_text.png");
        try {
            pageFont = new BitmapFont("/images/fonts/font_gameplay");
        } catch (Exception e) {
            Logger.log(e.getStackTrace().toString(),Logger.LEVEL_INFO);
        }

        // These images are static and shared by every tile; dispose clears them, and building a
        // new screen sets them again.
        LabelItem.yellowStarImage = new SpriteTexture("images/LevelSelect/yellow_star.png");
        LabelItem.lockedTileImage = new SpriteTexture("images/LevelSelect/locked_level.png");
        LabelItem.lockImage = new SpriteTexture("images/LevelSelect/levelLock.png");
        LabelItem.tileImage = new SpriteTexture("images/LevelSelect/level_select.png");
        LabelItem.blackStarImage = new SpriteTexture("images/LevelSelect/black_star.png");

        backgroundPos = new Vec3(0, 0);
        // Centres the title on the point 50% across and 10% down.
        titlePos = new Vec3(toPixelX(50) - titleImage.getWidth() / 2, toPixelY(10) - titleImage.getHeight() / 2);
        // Back button sits in the bottom-left corner and the next-page button in the bottom-right;
        // onPointerReleased hit-tests these same rectangles.
        backButtonPos = new Vec3(0, Game.height - backButtonImage.getHeight());
        nextPagePos = new Vec3(Game.width - nextPageImage.getWidth(), Game.height - nextPageImage.getHeight());

        final int tileCount = LevelSelectScreen.this.gridRows * LevelSelectScreen.this.gridCols;
        // Ceiling division: 50 % 15 = 5, so 3 full pages plus one.
        pageCount = (50 % tileCount == 0) ?
                (50 / tileCount) :
                (50 / tileCount) + 1;
        levelTiles = new LabelItem[50];
        tileStartX = new float[levelTiles.length];
        //Assuming positions are provided in percentage of the screen

        final Vec3 firstPos = new Vec3(toPixelX(gridStartXPercent), toPixelY(gridStartYPercent));
        Vec3 currentPosition = new Vec3(firstPos.posX, firstPos.posY);
        Vec3 space = new Vec3(toPixelX(tileGapXPercent), toPixelY(tileGapYPercent));
        Logger.log("postOffsetY: " + tileGapYPercent,Logger.LEVEL_INFO);
        Vec3 startPos = new Vec3();

        byte index = 0;//ID of current item.
        byte tileIndex=0;
        byte value;
        byte imageStars;
        for (int i = 0; i < pageCount; i++) {
            // Page i starts i screen widths to the right, so only page 1 is on screen until the
            // tiles are scrolled.
            currentPosition.posX = firstPos.posX + (Game.width * i);
            //Sets the starting X position of new page.

            for (int rowIndex = 0; rowIndex < LevelSelectScreen.this.gridRows; rowIndex++) {
                for (int colIndex = 0; colIndex < LevelSelectScreen.this.gridCols; colIndex++) {
                    value = index;
                    // The tile at loop index k is level k + 1, so its star digit comes from
                    // LevelData index k + 1 and never from the space at index 0.
                    imageStars = LevelData.getStarCount((byte) (index + 1));
                    // Cells are spaced by the locked tile image size plus the gap; e.g. row 1,
                    // column 2 of a page sits 2·(tileWidth + gapX) right of and 1·(tileHeight +
                    // gapY) below the page origin.
                    startPos = new Vec3(
                            currentPosition.posX + colIndex * (LabelItem.lockedTileImage.getWidth() + space.posX),
                            currentPosition.posY + rowIndex * (LabelItem.lockedTileImage.getHeight() + space.posY)
                    );
                    // ++value passes index + 1, the level number, as the tile's value.
                    levelTiles[tileIndex] = new LabelItem(startPos, ++value, imageStars);
                    index = (byte) (index + 1);
                    tileIndex= (byte) (tileIndex+1);
                    // Stops at 50, so the last page holds only 5 tiles; createSwipeDetector still
                    // runs on this early return.
                    if (index >= 50) {
                        PlatformService.createSwipeDetector();
                        return;
                    }
                }
            }
        }
        PlatformService.createSwipeDetector();
    }

    @Override
    public void update() {
        // Clears the flag before requesting the screen so the request is made once.
        if(exitRequested){
            exitRequested = false;
            ScreenManager.requestScreen(501);
        }

        // The flag is cleared inside the loop, but the loop still finishes the frame, so each tile
        // that has travelled a full width from its snapshot is set to exactly one width left of
        // it, removing any overshoot from the fixed step.
        if (scrollingForward) {
            for (int index = 0; index < 50; index++) {
                levelTiles[index].shift(-scrollStep);
                if (tileStartX[index] - levelTiles[index].origin.posX >= Game.width) {
                    levelTiles[index].origin.posX = (int) (tileStartX[index] - Game.width);
                    levelTiles[index].updateLayout();
                    scrollingForward = false;
                }
            }
        }

        // Mirror of the forward scroll: tiles move right and are set to one width right of their
        // snapshot.
        if (scrollingBackward) {
            //Backward scrolling
            for (int index = 0; index < 50; index++) {
                levelTiles[index].shift(+scrollStep);
                if (levelTiles[index].origin.posX - tileStartX[index] >= Game.width) {
                    levelTiles[index].origin.posX = (int) (Game.width + tileStartX[index]);
                    levelTiles[index].updateLayout();
                    scrollingBackward = false;
                }
            }
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        // Key codes 102 and 101 turn to the next and previous page; any key also enables pointer
        // releases.
        inputReceived = true;
        if (keyCode == 102) {
            goNextPage();
        } else if (keyCode == 101) {
            goPrevPage();
        }
    }

    @Override
    public void keyReleased(int keyCode) {
    }

    @Override
    public void onPointerPressed(int id, int px, int py) {
        inputReceived = true;
    }

    private void goNextPage() {
        // Ignored while a scroll is running or on the last page; the snapshot is taken before the
        // flag is set, so update measures from the rest position.
        if (scrollingForward || scrollingBackward || currentPage >= pageCount) {
            return;
        }
        snapshotTilePositions();
        currentPage++;
        scrollingForward = true;
    }

    /**
     * Page 1 has no earlier page, so going back there asks update to leave for screen 501 instead.
     */
    private void goPrevPage() {
        if (scrollingBackward || scrollingForward) {
            return;
        } else if (currentPage == 1) {
            exitRequested = true;
            return;
        }
        snapshotTilePositions();
        scrollingBackward = true;
        currentPage--;
    }

    private void snapshotTilePositions() {
        for (int i = 0; i < levelTiles.length; i++) {
            tileStartX[i] = levelTiles[i].origin.posX;
        }
    }

    @Override
    public void onPointerReleased(int id, int px, int py) {
        if (inputReceived) {
            // Checks run in order: a pending swipe takes the release, then the back button, then
            // the next button, and only then the tiles, so a tap inside a button's rectangle never
            // reaches the tile test.
            if (swipePending) {
                ScreenManager.playClick();
                swipePending = false;
            } else if (px > backButtonPos.posX && py > backButtonPos.posY && px < backButtonPos.posX + backButtonImage.getWidth() && py < backButtonPos.posY + backButtonImage.getHeight()) {
                ScreenManager.playClick();
                goPrevPage();
            } else if (px > nextPagePos.posX && py > nextPagePos.posY && px < nextPagePos.posX + nextPageImage.getWidth() && py < nextPagePos.posY + nextPageImage.getHeight()) {
                ScreenManager.playClick();
                goNextPage();
            } else {
                // Only tiles that are not locked can be chosen; choosing one sets
                // LevelData.currentLevel before requesting screen 502. Edges are excluded from the
                // hit test.
                for (byte l = 0; l < levelTiles.length; l++) {
                    if (px > levelTiles[l].origin.posX && py > levelTiles[l].origin.posY && px < levelTiles[l].origin.posX + LabelItem.tileImage.getWidth() && py < levelTiles[l].origin.posY + LabelItem.tileImage.getHeight()) {
                        if (!levelTiles[l].locked) {
                            Logger.log("Level ID" + levelTiles[l].value,Logger.LEVEL_INFO);
                            if(ScreenManager.soundEnabled){ScreenManager.playClick();}
                            // The chosen tile's value is its level number, 1–50.
                            LevelData.currentLevel = levelTiles[l].value;
                            ScreenManager.requestScreen(502);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPointerMoved(int px, int py) {
    }

    @Override
    public void submit() {
        // Treated like the back button: previous page, or leaving when on page 1.
        goPrevPage();
    }

    @Override
    public void pause() {
        // Menu music is stopped and restarted only when sound is enabled.
        if(ScreenManager.soundEnabled){MenuScreen.stopMenuMusic();}
    }

    @Override
    public void resume() {
        if(ScreenManager.soundEnabled){ MenuScreen.startMenuMusic();}
    }

    @Override
    public void dispose() {
        // Clears the tile references and the shared LabelItem images, so the screen cannot be
        // updated or drawn after this, and a new LevelSelectScreen has to be built.
        for (int i = 0; i < levelTiles.length; i++) {
            LabelItem l = levelTiles[i];
            l.labelPos = null;
            l.origin = null;
            l.starPositions = null;
            l.text = null;

            PlatformService.releaseSwipeDetector();
        }
        levelTiles = null;

        LabelItem.lockedTileImage = null;
        LabelItem.tileImage = null;
        LabelItem.yellowStarImage = null;
        LabelItem.blackStarImage = null;
        LabelItem.labelFont = null;
        LabelItem.lockImage = null;
        PlatformService.releaseSwipeDetector();
        nextPageImage = null;
        backButtonImage = null;
        backgroundImage = null;
        titleImage = null;
        backgroundPos = null;
        titlePos = null;
        backButtonPos = null;
        nextPagePos = null;
        pageFont = null;
    }

    /**
     * All rendering is done in drawBackground.
     */
    @Override
    public void draw(PolygonSpriteBatch g) {

    }

    /**
     * Converts a percentage of the screen width to pixels, truncating; e.g. 12 on an 800-wide
     * screen gives 96.
     */
    public static int toPixelX(float x) {
        return (int) (Game.width * x / 100);
    }

    /**
     * Same conversion for height; toPixelY(98) places the page label near the bottom.
     */
    public static int toPixelY(float y) {
        return (int) (Game.height * y / 100);
    }

    @Override
    public void onBackKey(int keyCode) {

    }

    @Override
    public void onFling(int direction) {

    }

    @Override
    public void onSwipe(int direction) {
        Logger.log("handleSwipe direction " + direction,Logger.LEVEL_INFO);
        // swipePending is set before paging so the release that follows is not hit-tested as a
        // tap; direction 118 turns forward and 119 back.
        swipePending = true;
        if (direction == 118) {
            goNextPage();
        } else if (direction == 119) {
            goPrevPage();
        }
    }

    @Override
    public void drawBackground(PolygonSpriteBatch g) {
        SpriteTexture.draw(g, backgroundImage, (int) backgroundPos.posX, (int) backgroundPos.posY);
        SpriteTexture.draw(g, titleImage, (int) titlePos.posX, (int) titlePos.posY);
        for (int i = 0; i < 50; i++) {
            /**
             * To optimize the drawing we draw only the visible tiles
             */
            if (levelTiles[i].origin.posX + LabelItem.tileImage.getWidth() < 0 || levelTiles[i].origin.posX > Game.width) {
                continue;
            } else {
                // Locked tiles show the lock and black stars from stars up to three. Other tiles
                // show their number, stars yellow stars, and black stars for the rest of the
                // three.
                if (levelTiles[i].locked) {
                    // Locked tiles still use the normal tile image, with the lock drawn at the
                    // tile's lock offsets.
                    SpriteTexture.draw(g, LabelItem.tileImage, (int) levelTiles[i].origin.posX, (int) levelTiles[i].origin.posY);
                    SpriteTexture.draw(g, LabelItem.lockImage, (int) levelTiles[i].origin.posX + (int) levelTiles[i].lockOffsetX, (int) levelTiles[i].origin.posY + (int) levelTiles[i].lockOffsetY);
                    for (int starIndex = levelTiles[i].stars; starIndex < 3; starIndex++)
                        SpriteTexture.draw(g, LabelItem.blackStarImage, (int) levelTiles[i].starPositions[starIndex].posX, (int) levelTiles[i].starPositions[starIndex].posY);

                } else {
                    SpriteTexture.draw(g, LabelItem.tileImage, (int) levelTiles[i].origin.posX, (int) levelTiles[i].origin.posY);
                    LabelItem.labelFont.drawText(levelTiles[i].text, g, (int) levelTiles[i].labelPos.posX, (int) levelTiles[i].labelPos.posY, 255, 255, 255, 255);
                    if (!levelTiles[i].locked) {
                        for (int starIndex = 0; starIndex < levelTiles[i].stars; starIndex++) {
                            SpriteTexture.draw(g, LabelItem.yellowStarImage, (int) levelTiles[i].starPositions[starIndex].posX, (int) levelTiles[i].starPositions[starIndex].posY);
                        }
                        for (int starIndex = levelTiles[i].stars; starIndex < 3; starIndex++)
                            SpriteTexture.draw(g, LabelItem.blackStarImage, (int) levelTiles[i].starPositions[starIndex].posX, (int) levelTiles[i].starPositions[starIndex].posY);
                    }
                }
            }
        }
        // The next-page arrow is hidden on the last page, while the back button is always drawn,
        // since on page 1 it leaves the screen.
        if (currentPage < pageCount) {
            SpriteTexture.draw(g, nextPageImage, (float) ((int) nextPagePos.posX + nextPageImage.getWidth()), (float) ((int) nextPagePos.posY));
        }
        SpriteTexture.draw(g, backButtonImage, (int) backButtonPos.posX, (int) backButtonPos.posY);
        // The page label, such as "2 / 4", is centred by its measured width, drawn at 0.7 scale,
        // and placed one glyph height above 98% of the screen height.
        pageFont.drawTextScaled(currentPage + " / " + pageCount, g, Game.width / 2 - pageFont.measureWidth(currentPage + " / " + pageCount) / 2, toPixelY(98) - pageFont.glyphHeight, 255, 255, 255, 255,0.7f);
    }
}
