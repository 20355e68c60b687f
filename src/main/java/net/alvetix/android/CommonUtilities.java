package net.alvetix.android;

/**
 * Holds shared constants only; final, so it cannot be subclassed.
 */
public final class CommonUtilities {

    /**
     * Project id of the push messaging sender.
     */
    static final String SENDER_ID = "YOUR_SENDER_ID";
}
