/*
 * Base for banner ads: show() resets the shared native load state to FREE, then hands off to the
 * subclass's onShow().
 */
package com.taltavik.riextensions.admanager;

import com.taltavik.riextensions.utilities.ConfigStore;

public abstract class AdBanner extends AdAdapter
{
    public boolean visible = false;

    /**
     * Final, so every banner resets the load state before its own display logic runs.
     */
    public final void show()
    {
        AdManager.setNativeLoadState(AdManager.LoadState.FREE);
        onShow();
    }

    public abstract void onShow();

    public abstract void placeAt(float height, float width, ConfigStore buttonStyle, boolean hasButton);

    public abstract void setBounds(float x, float y, float ctaX, float ctaY);
}
