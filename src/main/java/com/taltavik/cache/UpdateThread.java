/*
 * Calls core.Game.update() back to back without sleeping, checking game.updateThreadRunning before
 * each call.
 */
package com.taltavik.cache;

final class UpdateThread extends Thread 
{
    final Game game;

    UpdateThread(Game game) 
    {
        this.game = game;
    }

    @Override
    public final void run() 
    {
        while (this.game.updateThreadRunning) 
        {
        	com.taltavik.core.Game.update();
        }
    }
}
