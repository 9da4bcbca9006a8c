/*
 * Runs all actors and tweens from static lists that only the constructor creates, so an instance
 * must be built before update is called. update first calls each actor's update and drops actors
 * that set removeRequested during that call. It then moves each Movement by its velocity and
 * counts down its remainingMs by the milliseconds that have passed, dropping tweens that have run
 * out.
 */
package com.taltavik.core;

import com.taltavik.cache.ObjectList;

public final class ScreenManager
{
    public static ObjectList<Actor> actors;
    public static MovementQueue tweens;
    public static boolean removeRequested;

    public ScreenManager()
    {
        actors = new ObjectList<>();
        tweens = new MovementQueue();
    }

    public static void update()
    {
        Actor actor;
        for(int i =0; i< actors.items.size(); i++)
        {
            actor = actors.get(i);
            // The flag is cleared before each actor, so only a request made during that actor's
            // update removes it, and i-- keeps the next actor from being skipped.
            removeRequested = false;
            actor.update();
            if(removeRequested) {
                actors.remove(actor);
                i--;
            }
        }

        Movement m;
        MovementQueue tweener = tweens;
        for(int i =0; i<tweener.movements.items.size(); i++) {
            m = (Movement) tweener.movements.get(i);
            m.position.posX+=m.velocity.posX;
            m.position.posY+=m.velocity.posY;
            final long now = System.currentTimeMillis();
            // lastUpdateTime must be set to the current time when a tween is added; at 0 the first
            // step would subtract the whole epoch time and end the tween at once.
            m.remainingMs-=now-m.lastUpdateTime;
            m.lastUpdateTime = now;
            if(m.remainingMs<=0) {
                // Removing by index and stepping i back keeps the loop on the next tween.
                tweener.movements.items.remove(i--);
                if(tweener.movements.items.size()>0) {
                    m = (Movement) tweener.movements.get(0);
                }
            }
        }
    }
}
