/*
 * Stand-in for the watch maker's accessory SDK, which no registry serves: only the members that
 * the app calls. See accessory/WatchDevice for the watch it talks to.
 */
package com.samsung.android.sdk;

/** Thrown when the SDK can't run on this device; getType() tells why. */
public class SsdkUnsupportedException extends Exception {
    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
