/*
 * Stand-in for the watch maker's accessory SDK, which no registry serves: only the members that
 * the app calls. See WatchDevice for the watch it talks to.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The phone's side of the link: finds the watch and connects to it. Answers come on the main
 * looper: one peer while the watch is on, none while it is off.
 */
public abstract class SAAgentV2 {
    private static final int FOUND = 0, NOT_FOUND = 1;
    private static final int CONNECTED = 0, CONNECTION_FAILED = 1, ALREADY_CONNECTED = 1029;

    private final Context mContext;
    private final Class<? extends SASocket> mSocketClass;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SASocket mSocket;

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        mContext = context;
        mSocketClass = socketClass;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    protected void findPeerAgents() {
        mHandler.post(() -> {
            if (WatchDevice.isOn())
                onFindPeerAgentsResponse(new SAPeerAgent[]{new SAPeerAgent()}, FOUND);
            else
                onFindPeerAgentsResponse(null, NOT_FOUND);
        });
    }

    protected void requestServiceConnection(final SAPeerAgent peerAgent) {
        mHandler.post(() -> {
            if (!WatchDevice.isOn()) {
                onServiceConnectionResponse(peerAgent, null, CONNECTION_FAILED);
            } else if (mSocket != null && mSocket == WatchDevice.socket) {
                onServiceConnectionResponse(peerAgent, null, ALREADY_CONNECTED);
            } else {
                try {
                    // The socket class is an inner class of the agent.
                    mSocket = mSocketClass.getDeclaredConstructor(mSocketClass.getEnclosingClass()).newInstance(this);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                WatchDevice.socket = mSocket;
                onServiceConnectionResponse(peerAgent, mSocket, CONNECTED);
            }
        });
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    /**
     * This stub never calls onPeerAgentsUpdated, unlike the SDK, which reports watches that appear
     * or go.
     */
    protected abstract void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);
}
