/*
 * Counts frames toward a duration given in seconds, at 60 ticks per second, and reports each time
 * the count passes it while running and not paused.
 */
package com.taltavik.core;

public final class FrameTimer {
	
	boolean running;
	float duration;
	int elapsed;
	private boolean paused;
	boolean expired;

	{
		expired = false;
	}

	public FrameTimer(float seconds) {
		this.duration = 60.0f * seconds;
		this.elapsed = 0;
	}

	public final boolean tick() {
		boolean triggered = false;
		if (this.running && !this.paused) {
			++this.elapsed;
			// With 1 second the duration is 60, so the 61st counted tick returns true and the
			// count restarts at 0.
			if (this.elapsed > this.duration) {
				this.elapsed = 0;
				triggered = true;
			}
		}

		return triggered;
	}
	
	public final void reset() {
		this.running = false;
		this.elapsed = 0;
	}
}
