/*
 * Stand-in for the watch maker's accessory SDK, which no registry serves: only the members that
 * the app calls. See accessory/WatchDevice for the watch it talks to.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.WatchDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Copies files between the phone and the watch's folder. Every transfer runs on the main looper,
 * reporting progress and then completion (error code 0 on success) to the listener.
 */
public class SAFileTransfer {
    private static final int ERROR_NONE = 0, ERROR_FAILED = 1, ERROR_CANCELED = 2;

    public interface EventListener {
        void onProgressChanged(int transactionId, int progressRatio);

        void onTransferCompleted(int transactionId, String fileName, int errorCode);

        void onTransferRequested(int transactionId, String fileName);

        void onCancelAllCompleted(int errorCode);
    }

    private final SAAgentV2 mAgent;
    private final EventListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> mPending = new HashSet<>();
    private final Set<Integer> mCanceled = new HashSet<>();

    public SAFileTransfer(SAAgentV2 agent, EventListener listener) {
        mAgent = agent;
        mListener = listener;
        WatchDevice.attach(listener);
    }

    /** Sends a phone file into the watch's folder; returns the transaction id. */
    public int send(SAPeerAgent peerAgent, String filePath) {
        File source = new File(filePath);
        return transfer(source, new File(WatchDevice.folder(mAgent.getApplicationContext()), source.getName()), filePath);
    }

    /** Takes a file that the watch offered, into filePath. */
    public void receive(int transactionId, String filePath) {
        File source = WatchDevice.takeOffered(transactionId);
        transfer(transactionId, source, new File(filePath), filePath);
    }

    public void reject(int transactionId) {
        WatchDevice.takeOffered(transactionId);
    }

    public void cancel(int transactionId) {
        if (mPending.contains(transactionId))
            mCanceled.add(transactionId);
    }

    public void cancelAll() {
        mCanceled.addAll(mPending);
        mHandler.post(() -> mListener.onCancelAllCompleted(ERROR_NONE));
    }

    private int transfer(File source, File target, String fileName) {
        int id = WatchDevice.newTransaction();
        transfer(id, source, target, fileName);
        return id;
    }

    private void transfer(final int id, final File source, final File target, final String fileName) {
        mPending.add(id);
        // Each copy runs whole in one main-thread task, so cancel only stops transfers not yet
        // begun; the SDK transfers in the background.
        mHandler.post(() -> {
            mPending.remove(id);
            int error = ERROR_NONE;
            if (mCanceled.remove(id))
                error = ERROR_CANCELED;
            else if (!WatchDevice.isOn() || source == null || !copy(id, source, target))
                error = ERROR_FAILED;
            mListener.onTransferCompleted(id, fileName, error);
        });
    }

    private boolean copy(int id, File source, File target) {
        long length = Math.max(source.length(), 1), done = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                done += len;
                mListener.onProgressChanged(id, (int) (done * 100 / length));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
