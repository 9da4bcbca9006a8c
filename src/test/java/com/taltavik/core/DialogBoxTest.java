/*
 * Tests the game's dialogs, shown through PlatformService.showDialogWithButtons on a Recorder
 * scene that logs what reaches it, such as "back 1", "key 116", "press x y" and "update". setUp
 * fixes an 800 by 480 screen, loads the font and drawables and begins one batch, so the frames
 * helper can alternate Game.update and dialog.draw. The answer a dialog gives, when the scene gets
 * it, and how input is routed while it is up are read from that log. The same font also drives the
 * StyledText colour drawing, WrappedLine wrapping and the dialog width rule.
 */
package com.taltavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.taltavik.StandIns;
import com.taltavik.StandIns.Recorder;
import com.taltavik.cache.PlatformService;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.levels.ScreenManager;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game's dialogs over a scene, as the menu's exit dialog is shown and answered. */
public class DialogBoxTest {
    private Recorder scene;
    private PolygonSpriteBatch batch;

    @Before
    public void setUp() throws Exception {
        StandIns.gdx();
        StandIns.storage();
        // The button centres and the 480 and 720 dialog widths asserted below are all worked from
        // this 800 by 480 screen.
        Game.width = 800;
        Game.height = 480;
        Game.uuidReady = true;
        ScreenManager.soundEnabled = false;
        Assets.font = new BitmapFont("images/dialogBox/dialogueBoxFont/font");
        Assets.backgroundDrawable = Assets.buttonDrawable = Assets.selectedDrawable =
                new NinePatchDrawable(new NinePatch(new Texture("donotdelete/pixel.png"), 0, 0, 0, 0));
        batch = new PolygonSpriteBatch();
        // The batch is begun once here because every frame in the helper draws the dialog with it.
        batch.begin();
        // Dialogs become children of this scene, and its calls list is what the tests compare.
        Game.currentScene = scene = new Recorder(501);
    }

    private DialogBox exitDialog() {
        PlatformService.showDialogWithButtons(704, "Exit", "Are you sure you want to quit?", new String[] {"Yes", "No"});
        // The newest dialog is the scene's last child, since it is added at the end.
        return (DialogBox) scene.getChildren().get(scene.getChildren().items.size() - 1);
    }

    /** The frames a chosen button needs before it answers. */
    private void frames(DialogBox dialog, int count) {
        for (int i = 0; i < count; i++) {
            Game.update();
            dialog.draw(batch);
        }
    }

    @Test
    public void backKeyAnswersNoAndTheDialogLeaves() {
        DialogBox dialog = exitDialog();
        exitDialog(); // the same id is not shown twice
        assertEquals(1, scene.getChildren().items.size());

        Game.submit();
        // A chosen button takes 10 frames. After 9 the dialog is still there, and on the 10th it
        // is removed and the scene gets the answer.
        frames(dialog, 9);
        assertEquals(1, scene.getChildren().items.size());
        frames(dialog, 1);
        assertEquals(0, scene.getChildren().items.size());
        assertEquals(Arrays.asList("back 1"), scene.calls); // "No" is the second button
        // The scene logged no update during those ten frames, so while the dialog was up
        // Game.update did not reach it; the first "update" arrives only now.
        Game.update();
        assertEquals("update", scene.calls.get(1)); // the scene updates again
    }

    @Test
    public void touchesGoToTheDialogOnceItHasFadedIn() {
        DialogBox dialog = exitDialog();
        MenuItem yes = (MenuItem) SceneManager.queue.get(0);
        // The centres come from the MenuItems that SceneManager queued for the dialog, with Yes
        // first.
        int x = (int) yes.itemData.getCenterX(), y = (int) yes.itemData.getCenterY();
        // Two 100-wide buttons, centred, in the row 40 above the box's bottom edge.
        assertEquals(335, x);
        // 335 and 465 sit 65 either side of the centre at 400, which leaves 30 between the two
        // 100-wide buttons.
        assertEquals(465, (int) ((MenuItem) SceneManager.queue.get(1)).itemData.getCenterX());
        assertEquals(240 - dialog.height / 2 + dialog.height - 65, y); // box top + height - 65
        Game.pointerPressed(0, x, y); // too early: ignored until the fade-in ends at frame 17
        // After 17 frames the early press has had no effect: the dialog is still the only child.
        frames(dialog, 17);
        assertEquals(1, scene.getChildren().items.size());
        Game.pointerPressed(0, 5, 5); // beside the buttons
        // The press and release on Yes choose it, and as with the back key the answer comes 10
        // frames later.
        Game.pointerPressed(0, x, y);
        Game.pointerReleased(0, x, y);
        Game.keyPressed(116); // keys still reach the scene
        frames(dialog, 10);
        // The key is logged before the answer because the answer only arrives after the frames;
        // "back 0" means Yes, the first button.
        assertEquals(Arrays.asList("key 116", "back 0"), scene.calls);
        assertEquals(0, scene.getChildren().items.size());
    }

    @Test
    public void pressesAndReleasesReachEveryChildOfTheScene() {
        Recorder lower = new Recorder(1), upper = new Recorder(2);
        scene.addChild(lower);
        scene.addChild(upper);
        // With no dialog up, each press and release is passed to every child of the scene in
        // order, and the scene itself logs none of them.
        Game.pointerPressed(0, 10, 20);
        Game.pointerReleased(0, 10, 20);
        assertEquals(Arrays.asList("press 10 20", "release 10 20"), lower.calls);
        assertEquals(lower.calls, upper.calls);
        assertTrue(scene.calls.isEmpty());
    }

    @Test
    public void aColouredLineTakesEachRangesColourAndAdvancesPastEmptyGlyphs() throws Exception {
        List<String> drawn = new ArrayList<>();
        PolygonSpriteBatch recorder = new PolygonSpriteBatch() {
            @Override
            public void draw(Texture texture, float[] vertices, int offset, int count) {
                // Each glyph quad logs the tint in force and the x of its first vertex.
                drawn.add(SpriteTexture.tintColor + " " + (int) vertices[0]);
            }
        };
        // lines is private, so reflection is used to set the first wrapped line's colour ranges
        // directly.
        Field lines = StyledText.class.getDeclaredField("lines");
        lines.setAccessible(true);
        // The ranges set before clone() still colour the copy. The four glyphs measure 22+17+22+17
        // = 78, so drawing starts at 100 - 39 = 61 and steps on to 83, 100 and 122.
        StyledText text = new StyledText(Assets.font, 800, "OkOk", 1f);
        ((WrappedLine[]) lines.get(text))[0].ranges = new int[] {0, 2, 255, 0, 0, 255, 3, 3, 0, 255, 0, 255};
        ((StyledText) text.clone()).draw(recorder, 100, 0, 1, 255, 255, 255);
        // O and k are 22 and 17 wide; the line is centred on x 100.
        assertEquals(Arrays.asList("ff0000ff 61", "ff0000ff 83", "ff0000ff 100", "00ff00ff 122"), drawn);

        // An EMPTY glyph moves the next one on by 50.
        drawn.clear();
        // The space now has the EMPTY glyph, so it no longer takes B's width.
        Assets.font.glyphs.put(" ", FontGlyph.EMPTY);
        text = new StyledText(Assets.font, 800, "O k", 1f);
        ((WrappedLine[]) lines.get(text))[0].ranges = new int[] {0, 2, 255, 255, 255, 255};
        text.draw(recorder, 100, 0, 1, 255, 255, 255);
        // O starts at 81, and O's 22 plus EMPTY's 50 put k at 153; the space logs no quad of its
        // own.
        assertEquals(Arrays.asList("ffffffff 81", "ffffffff 153"), drawn);
    }

    @Test
    public void aDialogWithoutOkOrNoClosesWithMinus111AndRestoresTheFocus() {
        // A Vec3 is queued and made current, as the focus the dialog has to hand back.
        Vec3 focused = new Vec3(1, 2);
        SceneManager.clearQueue();
        SceneManager.enqueue(focused);
        SceneManager.switchTo(focused);
        PlatformService.showDialogWithButtons(702, "Update", "A new version is out", new String[] {"Later"});
        // While the dialog is up, its single button is the only item in the queue.
        assertEquals(1, SceneManager.queue.items.size());
        assertTrue(SceneManager.queue.get(0) instanceof MenuItem);

        // Having neither Ok nor No, the dialog closes on submit at once, without the 10 frames,
        // and answers -111.
        Game.submit();
        assertEquals(Arrays.asList("back -111"), scene.calls);
        assertEquals(0, scene.getChildren().items.size());
        // Closing puts the queue and the current item back as they were before the dialog.
        assertEquals(Arrays.asList(focused), SceneManager.queue.items);
        assertSame(focused, SceneManager.current);

        Game.currentScene = null; // nothing to show it on
        // With no scene to add to, this call has to return without throwing for the test to pass.
        PlatformService.showDialogWithButtons(703, "t", "m", new String[] {"Ok"});
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidthAndCentres() {
        BitmapFont font = Assets.font;
        // Widths are each glyph's fx; a character without a glyph, like the space, takes B's width.
        assertEquals(22 + 17, font.measureWidth("Ok"));
        assertEquals(14 + 20 + 20, font.measureWidth("\" B")); // the nameless entry is the quote
        assertEquals(19, font.glyphHeight);
        String text = "Are you sure you want to quit the game now?";
        int width = font.measureWidth("Are you sure you");
        // The width fits "Are you sure you", so the question breaks at spaces over several lines,
        // and the newline puts "Ok" on a line of its own.
        WrappedLine[] lines = WrappedLine.wrapLines(text + "\nOk", font, width, 1f);
        String joined = "";
        for (int i = 0; i < lines.length - 1; i++) {
            // Lines keep their spaces, so joining them gives back the text; only the trimmed text
            // has to fit the width.
            joined += lines[i].text;
            assertTrue(font.measureWidth(lines[i].text.trim()) <= width);
            // Each line's x is minus half its untrimmed width, which centres it on 0.
            assertEquals(-font.measureWidth(lines[i].text) / 2, lines[i].x);
        }
        assertEquals(text, joined);
        assertTrue(lines.length >= 4);
        assertEquals("Ok", lines[lines.length - 1].text);
        int step = font.glyphHeight + 5;
        // Lines are 19 + 5 = 24 apart, and the first sits at -count × 24 / 2, which centres the
        // block vertically on 0.
        assertEquals(-lines.length * step / 2, lines[0].y);
        assertEquals(step, lines[1].y - lines[0].y);

        // Dialogs are as wide as their message, within 60% to 90% of the screen.
        assertEquals(font.measureWidth("Are you sure you want to quit?"), exitDialog().width);
        // "Quit?" is narrower than 60% of 800, so its dialog gets the 480 minimum; the doubled
        // question is wider than 90% and is held at 720.
        PlatformService.showDialogWithButtons(705, "t", "Quit?", new String[] {"Ok"});
        PlatformService.showDialogWithButtons(706, "t", text + text, new String[] {"Ok"});
        // Index 0 is the exit dialog, so these two are children 1 and 2.
        assertEquals(480, ((DialogBox) scene.getChildren().get(1)).width);
        assertEquals(720, ((DialogBox) scene.getChildren().get(2)).width);
    }
}
