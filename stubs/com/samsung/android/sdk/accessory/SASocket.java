/*
 * Stand-in for the watch maker's accessory SDK, which no registry serves: only the members that
 * the app calls. See WatchDevice for the watch it talks to.
 */
package com.samsung.android.sdk.accessory;

/** One connection to the watch; WatchDevice.switchOff() calls onServiceConnectionLost. */
public abstract class SASocket {
    protected SASocket(String name) {
    }

    public abstract void onError(int channelId, String errorString, int error);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
