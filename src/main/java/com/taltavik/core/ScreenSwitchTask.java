package com.taltavik.core;

import com.taltavik.levels.ScreenManager;
import com.taltavik.cache.PlatformService;

/**
 * Screen-change job. Whichever branch runs, WorkerState.busy is cleared at the end.
 */
public final class ScreenSwitchTask implements Runnable {
    final int screenId;

    public ScreenSwitchTask(int screenId) {
        this.screenId = screenId;
    }

    @Override
    public final void run() {
        // Switches screens only when no scene is current; otherwise only the shown ad's code may
        // change.
        if (Game.currentScene == null) {
            System.out.println("Changing View !!");
            ScreenManager.switchScreen(this.screenId);
        } else if (Game.currentScene.id == 502) {
            ScreenManager.shownAdCode = 50;
        } else if (ScreenManager.shownAdCode == 54) {
            ScreenManager.shownAdCode = 50;
            PlatformService.exitGame();
        }

        WorkerState.busy = false;
    }
}
