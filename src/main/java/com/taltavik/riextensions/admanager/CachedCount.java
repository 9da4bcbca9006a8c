package com.taltavik.riextensions.admanager;

import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

/**
 * Caches an integer count persisted under a storage key built from a prefix, an optional event
 * name and a suffix.
 */
final class CachedCount
{
    public String eventName;
    public String keyPrefix;    // used for creating our storage key
    public String storageKey;   // key for storage
    public String keySuffix;

    public int cachedCount;
    public int limit;

    public boolean ignored;     // count ran out: skipped by the first waterfall pass

    public int defaultCount;    // count used when storage is empty or a reset is requested
    public boolean unfilled;    // no fill on the first pass: skipped by the second
    public boolean resetRequested;

    public CachedCount(String keyPrefix, int limit, int defaultCount, String keySuffix)
    {
        this.keyPrefix = keyPrefix;
        this.limit = limit;
        this.cachedCount = defaultCount;
        this.defaultCount = defaultCount;
        this.ignored = false;

        this.keySuffix = keySuffix;
    }

    /**
     * Returns this so callers can chain. A reset removes the stored entry and uses defaultCount.
     * Otherwise the stored value is read, or defaultCount when the key is absent.
     */
    CachedCount refresh(String eventName, boolean resetRequested)
    {
        this.eventName = eventName;
        // Example: prefix "ad", event "level", suffix "count" gives "ad_level_count". An empty
        // event name gives "ad_count".
        this.storageKey = eventName.equals("") ? keyPrefix + "_" + keySuffix : keyPrefix + "_" + eventName + "_" + keySuffix;
        this.resetRequested = resetRequested;

        int value;
        if (resetRequested)
        {
            Logger.log("<<CachedCount>> Resetting cached count in storage for " + storageKey);
            value = defaultCount;
            if(storageKey != null)
            {
                NetworkUtils.remove(storageKey);
            }
            // Prints "INVALID" when the removal left no entry behind.
            Logger.log("<<CachedCount>> Value in storage = " + NetworkUtils.getValue(storageKey, "INVALID"));
        }
        else
        {
            // A stored value that is not an integer makes parseInt throw NumberFormatException.
            value = Integer.parseInt(NetworkUtils.getValue(storageKey, String.valueOf(defaultCount)));
            Logger.log("<<CachedCount>> ("+storageKey+") value = ("+value+")");
        }

        cachedCount = value;
        return this;
    }
}
