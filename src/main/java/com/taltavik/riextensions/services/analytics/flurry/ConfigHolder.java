/*
 * Holds one shared, mutable ConfigStore that the Flurry listener reads and rewrites.
 */
package com.taltavik.riextensions.services.analytics.flurry;

import com.taltavik.riextensions.utilities.ConfigStore;

public final class ConfigHolder {
    public static ConfigStore store;
}
