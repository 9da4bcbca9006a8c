/*
 * Pairs an ad adapter with a flag recording whether it is ready.
 */
package com.taltavik.riextensions.admanager;

final class AdEntry
{
    public AdAdapter ad;
    public boolean ready;
}
