/*
 * Links the app to a paired watch through the accessory SDK's agent, socket and file-transfer
 * classes. It finds a peer, opens a service connection, sends files and accepts incoming ones into
 * the app's files directory. Events go to a single registered FileAction. The constructor
 * initialises the transfer library. If that fails, mSAFileTransfer stays null and the public
 * methods only show toasts or do nothing. mPeerAgent is set by peer responses and cleared when the
 * peer goes away. registerFileAction must be called before connecting, because the callbacks call
 * mFileAction directly.
 */
package watch.gear.discountwallet;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileTransferSender extends SAAgentV2 {
    public interface FileAction{
        void onFileActionProgress(int transId, long progress);
        void onFileActionTransferComplete(int transId, String filePath, boolean transFinished);
        void onFileActionCancelAllComplete();
        void onFileActionError();
        void onWatchResponse(boolean isWatchConnected);
    }

    private static final String TAG = "GDWFileTransfer";
    /**
     * Error code of the last completed transfer; onPeerAgentsUpdated reads it to decide whether to
     * cancel transfers.
     */
    private int errCode = 0;

    private SAPeerAgent mPeerAgent = null;
    private SAFileTransfer mSAFileTransfer = null;
    private SAFileTransfer.EventListener mCallback = null;
    private FileAction mFileAction = null;
    private Context mContext = null;
    /**
     * Transaction ids of transfers the peer asked to send here, stored as Long. The casts to long
     * in the callbacks box to Long, so indexOf matches and remove(Object) is chosen instead of
     * remove(int index).
     */
    private List<Long> inTrans = new ArrayList<>();

    /**
     * The agent base class creates this socket type for each service connection.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;

    public FileTransferSender(Context context) {
        super(TAG, context, SASOCKET_CLASS);
        mContext = context;
        mCallback = new SAFileTransfer.EventListener() {

            public void onProgressChanged(int transactionId, int progressRatio) {
                Log.d(TAG, "onProgressChanged : " + progressRatio + " for transaction : " + transactionId);
                if (mFileAction!= null) {
                    mFileAction.onFileActionProgress(transactionId, progressRatio);
                }
            }

            public void onTransferCompleted(int transactionId, String fileName, int errorCode) {
                errCode = errorCode;
                Log.d(TAG,"onTransferCompleted: tr id : " + transactionId + " file name : " + fileName + " error : " + errorCode);
                // The listener learns whether the finished transfer was an incoming one; the id is
                // then dropped so the list holds only transfers still running.
                boolean isInTr = inTrans.indexOf((long) transactionId) >= 0;
                inTrans.remove((long) transactionId);
                if (errorCode == 0)
                    mFileAction.onFileActionTransferComplete(transactionId, fileName, isInTr);
                else
                    mFileAction.onFileActionError();
            }

            public void onTransferRequested(int transactionId, String fileName) {
                Log.d(TAG, "onTransferRequested: id- " + transactionId + " file name: " + fileName);
                inTrans.add((long) transactionId);
                // Keeps only the part of the peer's name after the last "/". For example,
                // "/x/y/card.png" is stored as card.png in the files directory; a name with no "/"
                // gives index -1 + 1 = 0 and is used whole.
                String filePath = mContext.getFilesDir().getAbsolutePath() + File.separator + fileName.substring(fileName.lastIndexOf("/") + 1);
                File file = new File(filePath);
                // Any file of that name is deleted first, and the request is then always accepted.
                if (file.exists())
                    file.delete();
                receiveFile(transactionId, filePath, true);
            }

            public void onCancelAllCompleted(int errorCode) {
                if (errorCode == 0) {
                    mFileAction.onFileActionCancelAllComplete();
                } else if (errorCode == 13) {
                    MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_init_error) + ": ERROR_TRANSACTION_NOT_FOUND.");
                } else if (errorCode == 12) {
                    MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_init_error) + ": onCancelAllCompleted,  ERROR_NOT_SUPPORTED.");
                }
                // Logged at error level for every code, including 0.
                Log.e(TAG, "onCancelAllCompleted: Error Code " + errorCode);
            }

        };

        SAft sa = new SAft();
        try {
            sa.initialize(mContext);
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            if (e.getType() == 1) {
                MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_init_error) + ": DEVICE_NOT_SUPPORTED");
            } else if (e.getType() == 2) {
                MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_init_error) + ": LIBRARY_NOT_INSTALLED.");
            } else {
                MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_init_error) + ": UNKNOWN.");
            }
            e.printStackTrace();
            // Returning here skips creating mSAFileTransfer, which leaves every transfer method
            // inactive.
            return;
        } catch (Exception e1) {
            MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_init_error) + ": Cannot initialize, SAft.");
            e1.printStackTrace();
            return;
        }
        mSAFileTransfer = new SAFileTransfer(this, mCallback);
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {

        if (peerAgents != null) {
            // Only the last agent in the array is kept and connected to.
            for(SAPeerAgent peerAgent:peerAgents)
                mPeerAgent = peerAgent;
            requestServiceConnection(mPeerAgent);
        } else {
            Log.e(TAG, "No peer Agent found:" + result);
            MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_connect_nopeer));
        }
    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        Log.d(TAG, "Peer agent updated- result: " + result);

        for(SAPeerAgent peerAgent:peerAgents)
            mPeerAgent = peerAgent;

        // peer agent became unavailable
        if (result == 2) {
            // Clearing the peer makes the next connect or send search for peers again.
            mPeerAgent = null;
            if (errCode != 5) {
                try {
                    cancelAllTransactions();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    MainActivity.showToast(mContext, "IllegalArgumentException");
                }
            }
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket,
                                               int result) {
        Log.i(TAG, "onServiceConnectionResponse: result - " + result);
        if (socket == null) {
            // connection already exists
            if (result == 1029) {
                // The listener is told the watch is connected in both this case and a new
                // connection; every other result with no socket reports false.
                mFileAction.onWatchResponse(true);
            } else {
                MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_connect_fail));
                mFileAction.onWatchResponse(false);
            }
        } else {
            MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_connect_ok));
            mFileAction.onWatchResponse(true);
        }
    }

    public class ServiceConnection extends SASocket {

        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }

        /**
         * Socket errors and raw data are ignored; only file transfer is used over this connection.
         */
        @Override
        public void onError(int channelId, String errorString, int error) {
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            Log.e(TAG, "onServiceConnectionLost: reason-" + reason);
            // The listener hears of the lost connection only if the transfer library was set up.
            if (mSAFileTransfer != null) {
                mFileAction.onFileActionError();
            }
            mPeerAgent = null;
        }
    }

    /**
     * Returns false only when the transfer library failed to initialise. True means a request was
     * started; its outcome arrives later in onFindPeerAgentsResponse or
     * onServiceConnectionResponse.
     */
    public boolean connect(){
        if (mSAFileTransfer == null) {
            MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_connect_nopeer));
            return false;
        }
        if (mPeerAgent != null) {
            requestServiceConnection(mPeerAgent);
        } else {
            super.findPeerAgents();
        }
        return true;
    }

    /**
     * Returns the library's transaction id, or -1 when not ready. In that case a peer search is
     * also started, so a later call can succeed.
     */
    public int sendFile(String filePath) {
        if (mSAFileTransfer != null && mPeerAgent != null) {
            return mSAFileTransfer.send(mPeerAgent, filePath);
        } else {
            MainActivity.showToast(mContext, mContext.getResources().getString(R.string.mess_send_fail));
            findPeerAgents();
        }
        return -1;
    }

    public void receiveFile(int transactionId, String filePath, boolean bAccept) {
        Log.d(TAG, "receiving file : transId: " + transactionId + "bAccept : " + bAccept);
        if (mSAFileTransfer != null) {
            if (bAccept) {
                mSAFileTransfer.receive(transactionId, filePath);
            } else {
                mSAFileTransfer.reject(transactionId);
            }
        }
    }

    public void cancelFileTransfer(int transactionId) {
        if (mSAFileTransfer != null) {
            mSAFileTransfer.cancel(transactionId);
        }
    }

    public void cancelAllTransactions() {
        if (mSAFileTransfer != null) {
            mSAFileTransfer.cancelAll();
        }
    }

    /**
     * Only one listener is held; each call replaces the previous one.
     */
    public void registerFileAction(FileAction fileAction) {
        mFileAction = fileAction;
    }
}
