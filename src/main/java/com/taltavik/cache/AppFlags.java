/*
 * Holds two mutable static values, status and active, shared program-wide.
 */
package com.taltavik.cache;

public final class AppFlags 
{
    public static int status = 0;
    public static boolean active = false;
}
