/*
 * Holds the package's cloud-to-device message permission name as a constant.
 */
package net.alvetix.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.alvetix.android.permission.C2D_MESSAGE";
    }
}
