/*
 * Lets an object expose its Refreshable list, so callers can call refresh on it.
 */
package net.alvetix.android.util;

public interface ListAware
{
    public Refreshable getList();
}
