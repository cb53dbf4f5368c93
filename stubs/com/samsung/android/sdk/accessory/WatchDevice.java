/*
 * Stand-in for the watch itself, a device we don't have; not part of the SDK. Tests and the start
 * example use it to play the watch's part.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The watch is the folder "watch" in the app's cache dir: files sent to it land there, and
 * sendToPhone offers one of them to the phone. While it is switched off, searches find no peer,
 * connections and transfers fail.
 */
public final class WatchDevice {
    private static boolean on = true;
    /** The open connection, if any. */
    static SASocket socket;
    private static SAFileTransfer.EventListener phone;
    private static final Map<Integer, File> offered = new HashMap<>();
    private static int lastTransaction;

    private WatchDevice() {
    }

    public static File folder(Context context) {
        File folder = new File(context.getCacheDir(), "watch");
        folder.mkdirs();
        return folder;
    }

    public static boolean isOn() {
        return on;
    }

    public static void switchOn() {
        on = true;
    }

    /** The open connection is lost. */
    public static void switchOff() {
        on = false;
        SASocket lost = socket;
        socket = null;
        if (lost != null)
            lost.onServiceConnectionLost(0);
    }

    /** A new transaction id, for transfers either way. */
    public static int newTransaction() {
        return ++lastTransaction;
    }

    /** Where the files that the watch sends go: the phone's newest SAFileTransfer. */
    public static void attach(SAFileTransfer.EventListener listener) {
        phone = listener;
    }

    /** The file of a transfer that sendToPhone offered, which is then no longer offered. */
    public static File takeOffered(int transactionId) {
        return offered.remove(transactionId);
    }

    /** Offers a file to the phone, which may receive or reject it; -1 when the watch is off. */
    public static int sendToPhone(final File file) {
        if (!on || phone == null) return -1;
        final int id = newTransaction();
        offered.put(id, file);
        final SAFileTransfer.EventListener listener = phone;
        new Handler(Looper.getMainLooper()).post(() -> listener.onTransferRequested(id, file.getPath()));
        return id;
    }
}
