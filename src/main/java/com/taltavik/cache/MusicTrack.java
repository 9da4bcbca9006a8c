/*
 * Wraps a looping libGDX Music stream loaded from an internal file, with one leading slash removed
 * and volume 70 of 100 applied as 0.7. activeCount counts constructed tracks minus released ones
 * and is reset to 0 by Game.create. release pauses before disposing.
 */
package com.taltavik.cache;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

public final class MusicTrack
{
    public static int activeCount;
    int volume;
    String path;
    int streamId;
    Music music;

    public MusicTrack(String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        this.volume = 70;
        this.path = name;
        this.streamId = -1;
        this.music = Gdx.audio.newMusic(Gdx.files.internal(name));
        this.music.setLooping(true);
        this.music.setVolume(this.volume / 100f);
        activeCount++;
    }

    public final boolean release() {
        pause();
        this.music.dispose();
        this.music = null;
        activeCount--;
        return true;
    }

    public final void play() {
        if (!this.music.isPlaying()) {
            this.music.play();
        }
    }

    public final void pause() {
        this.music.pause();
    }
}
