/*
 * Global promo state: an enabled switch and a shared ConfigStore named logger.
 */
package com.taltavik.riextensions.admanager.promo;

import com.taltavik.riextensions.utilities.ConfigStore;

public final class PromoState {
    public static boolean enabled;

    public static ConfigStore logger = new ConfigStore();
}
