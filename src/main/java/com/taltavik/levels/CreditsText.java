/*
 * Holds a fixed list of tips to show on screen, each made of one or more lines, with a screen
 * position and two colors. The constructor sets the position, builds the tip list and picks a
 * random tip to start with.
 */
package com.taltavik.levels;

import com.taltavik.cache.PlatformService;
import com.taltavik.core.BitmapFont;
import com.taltavik.core.RgbColor;
import com.taltavik.core.Vec3;

public final class CreditsText {
	BitmapFont font;
	RgbColor labelColor = new RgbColor(252, 255, 195);
	RgbColor textColor = new RgbColor(225, 255, 0);
	Vec3 position = new Vec3();
	/**
	 * Each inner array is one tip, and each of its strings is one line of that tip.
	 */
	String[][] tips;
	int currentTip;
	int tipTimer;
	static int tipInterval = 3000;

	public CreditsText(BitmapFont font, int x, int y) {
		this.position.posX = x;
		this.position.posY = y;
		tips = new String[][] { { "To get future updates about this game,", "", "Like us on", "facebook: www.facebook.com/ExampleStudio" },
				{ "Love this game?", "please rate 5 stars to help us make more." }, { "Visit www.examplestudio.example for more games" }, { "Beware Of Blades" },
				{ "You can use rotating platform as a ground" }, { "Rotate your device to escape", "from complicated platforms" } };
		// The bound passed is the tip count, so the starting index is drawn over the whole list.
		this.currentTip = PlatformService.nextRandom(tips.length);
		this.font = font;
	}
}
