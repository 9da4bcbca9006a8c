/*
 * Wraps one libGDX Sound loaded from an internal file and counts live instances in instanceCount.
 * A loops value of -1 makes play loop; any other value plays once.
 */
package com.taltavik.cache;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

public final class SoundEffect {
	public static int instanceCount;

	public boolean playing = false;

	Sound sound;
	int volume;
	String path;
	int loops;

	public SoundEffect(String path, int loops) {
		// Strips one leading slash, so "/sfx/a.ogg" loads as "sfx/a.ogg".
		if (path.startsWith("/")) {
			path = path.substring(1);
		}

		volume = 100;
		this.path = path;
		this.loops = loops;
		sound = Gdx.audio.newSound(Gdx.files.internal(path));

		instanceCount++;
	}

	public boolean dispose() {
		
		sound.stop();
		sound.dispose();
		sound = null;

		instanceCount--;
		return true;
	}

	public void play() {
		playing = true;
		if (loops == -1) {
			sound.loop();
		} else {
			sound.play();
		}
	}

	public void stop() {
		playing = false;
		sound.stop();
	}

}
