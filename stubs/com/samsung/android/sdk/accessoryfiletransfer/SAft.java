/*
 * Stand-in for the watch maker's accessory SDK, which no registry serves: only the members that
 * the app calls. See accessory/WatchDevice for the watch it talks to.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/** The file-transfer package; this stand-in runs on any device. */
public class SAft {
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
