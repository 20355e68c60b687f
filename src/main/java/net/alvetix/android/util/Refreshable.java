/*
 * Contract for objects that offer a no-argument refresh operation.
 */
package net.alvetix.android.util;

public interface Refreshable {
    public void refresh();
}
