/*
 * Bridges the card screens and the watch. MainBusEvent posts from the card list arrive in
 * onMainBusEvent, which sends data files and a one-line command.txt through FileTransferSender.
 * The sender's callbacks turn watch replies and received files into ChildBusEvent posts.
 * mConnected, mSyncPending and mDeleteTrans are shared between the bus handler and those
 * callbacks: a sync asked for while disconnected waits for onWatchResponse, and a DELETE_CARDS
 * waits for its own transfer to finish or fail. The class also stores a new card as card<ID>.jpg
 * in the files dir and holds static helpers for preferences, toasts, card file names and zip
 * import.
 */
package watch.gear.discountwallet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The start screen: opens the card list and the new-card screen, and keeps the link to the watch,
 * passing the card list's MainBusEvent to it and the watch's files and answers back as
 * ChildBusEvent.
 */
public class MainActivity extends AppCompatActivity implements FileTransferSender.FileAction {

    /**
     * Request code of CardActivity; onActivityResult acts only on this code.
     */
    private static final int NEW_CARD = 1;

    private FileTransferSender mSender;
    private TextView mStatus;
    /**
     * mConnected follows the last onWatchResponse and is cleared by onFileActionError;
     * mSyncPending marks a SYNCRONIZE that arrived while not connected.
     */
    private boolean mConnected, mSyncPending;
    // Transaction of a DELETE_CARDS command whose answer the card list waits for, or -1.
    private int mDeleteTrans = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mStatus = findViewById(R.id.status);

        // The sender gets the application context, and registerFileAction precedes connect() so
        // that callbacks from this first connection attempt, such as onWatchResponse, have a
        // receiver.
        mSender = new FileTransferSender(getApplicationContext());
        mSender.registerFileAction(this);
        mSender.connect();
        // From here on MainBusEvent posts reach onMainBusEvent; onDestroy unregisters again so a
        // destroyed activity gets no more events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onCardsClick(View view) {
        startActivity(new Intent(this, CardsViewerActivity.class));
    }

    public void onNewCardClick(View view) {
        startActivityForResult(new Intent(this, CardActivity.class), NEW_CARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a confirmed new card is stored; a cancelled CardActivity returns another result
        // code and nothing is written, as MainActivityTest checks.
        if (requestCode == NEW_CARD && resultCode == RESULT_OK) {
            // The ID is the creation time, which the card list sorts by.
            String id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // The ID pattern yields 14 digits, year first, so a newer ID is larger both as a
            // string and as a number. The picture CardActivity left at card_file is decoded and
            // re-encoded as JPEG at quality 95 under the card's own name, so checkFileName accepts
            // it and syncCards sends it.
            Bitmap card = BitmapFactory.decodeFile(intent.getStringExtra("card_file"));
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "card" + id + ".jpg"))) {
                card.compress(Bitmap.CompressFormat.JPEG, 95, out);
                // The toast shows only when compressing and writing raised no exception; a failure
                // is only printed.
                showToast(this, getResources().getString(R.string.mess_card_added));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainBusEvent(MainBusEvent event) {
        // Three cases: SYNCRONIZE works in either link state; while disconnected every other type
        // is dropped, except DELETE_CARDS, which is answered at once; while connected every other
        // type goes to the watch as a command.
        String type = event.getType();
        if (type.equals("SYNCRONIZE")) {
            if (mConnected) {
                syncCards();
            } else {
                // The cards go once onWatchResponse reports the connection.
                mSyncPending = true;
                mSender.connect();
            }
        } else if (!mConnected) {
            // The card list waits for an answer to a delete, so it gets DISCONNECT now instead of
            // a transfer that cannot happen; other types are dropped.
            if (type.equals("DELETE_CARDS"))
                EventBus.getDefault().post(new ChildBusEvent("DELETE_CARDS", "DISCONNECT"));
        } else {
            // The data file travels before the command: INFO_CHANGED carries the path of the
            // changed file as its param, and REORDER_CARDS sends the saved order in info_sort.txt.
            if (type.equals("INFO_CHANGED"))
                mSender.sendFile(event.getParam());
            else if (type.equals("REORDER_CARDS"))
                mSender.sendFile(new File(getFilesDir(), "info_sort.txt").getAbsolutePath());

            // Every command reuses command.txt in the cache dir, overwritten (append false) with
            // one line type:param, e.g. DELETE_CARDS:<ID>,<ID> for two selected cards or
            // FAV_CHANGED:<ID>:false.
            File command = new File(getCacheDir(), "command.txt");
            // Stays -1 when writing or sending throws, and a -1 returned by sendFile is treated
            // the same way below.
            int transId = -1;
            try {
                FileWriter writer = new FileWriter(command, false);
                writer.write(type + ":" + event.getParam());
                writer.close();
                transId = mSender.sendFile(command.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a delete is tracked: its transaction ID lets onFileActionTransferComplete or
            // onFileActionError answer the card list later, and with no transaction it is answered
            // DISCONNECT at once.
            if (type.equals("DELETE_CARDS")) {
                mDeleteTrans = transId;
                if (transId == -1)
                    EventBus.getDefault().post(new ChildBusEvent("DELETE_CARDS", "DISCONNECT"));
            }
        }
    }

    private void syncCards() {
        // Sends every card file and info_sort.txt in the files dir, one transfer each; other
        // files, such as a stray temp.txt, stay behind.
        for (File file : getFilesDir().listFiles())
            if (checkFileName(file.getName(), true))
                mSender.sendFile(file.getAbsolutePath());
    }

    @Override
    public void onFileActionProgress(int transId, long progress) {
        // progress is cast to int for the status string's format argument.
        mStatus.setText(getResources().getString(R.string.status_progress, (int) progress));
    }

    @Override
    public void onFileActionTransferComplete(int transId, String filePath, boolean transFinished) {
        mStatus.setText(R.string.status_connected);
        // transFinished false is taken as the end of an outgoing transfer, true as a file received
        // from the watch.
        if (!transFinished) {
            // A file sent to the watch; the watch took a DELETE_CARDS command.
            if (transId == mDeleteTrans) {
                mDeleteTrans = -1;
                EventBus.getDefault().post(new ChildBusEvent("DELETE_CARDS", "WATCHOK"));
            }
            return;
        }
        File file = new File(filePath);
        // A received command.txt is executed and then deleted, whether or not parsing succeeded.
        if (file.getName().equals("command.txt")) {
            // DELETE_CARDS:<ID> or FAV_CHANGED:<ID>:true|false from the watch
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // Only the first line counts, split on ':'; e.g. FAV_CHANGED:<ID>:true gives three
                // parts: type, ID and new state.
                String[] command = reader.readLine().trim().split(":");
                if (command[0].equals("DELETE_CARDS")) {
                    EventBus.getDefault().post(new ChildBusEvent("DELETE_CARDS", command[1]));
                } else if (command[0].equals("FAV_CHANGED")) {
                    File fav = new File(getFilesDir(), "fav" + command[1] + ".txt");
                    // The fav file's presence is the favourite mark: "true" in any letter case
                    // writes fav<ID>.txt with "1", and any other text removes it.
                    if (Boolean.parseBoolean(command[2])) {
                        FileOutputStream outputStream = new FileOutputStream(fav);
                        outputStream.write("1".getBytes());
                        outputStream.close();
                    } else {
                        fav.delete();
                    }
                    // Posted only after the fav file has been changed.
                    EventBus.getDefault().post(new ChildBusEvent("SYNCHRO_FAV", command[1]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            file.delete();
        } else if (checkFileName(file.getName(), true)) {
            EventBus.getDefault().post(new ChildBusEvent("UPDATE_CARDS", ""));
        }
    }

    @Override
    public void onFileActionCancelAllComplete() {
        // After a cancel-all the status falls back to the link state, since the progress text no
        // longer applies.
        mStatus.setText(mConnected ? R.string.status_connected : R.string.status_disconnected);
    }

    @Override
    public void onFileActionError() {
        // A failed transfer or a lost connection: the next sync connects again.
        mConnected = false;
        mStatus.setText(R.string.status_disconnected);
        // A delete still waiting gets DISCONNECT so the card list stops waiting; as WatchLinkTest
        // shows, the list then asks whether to delete anyway.
        if (mDeleteTrans != -1) {
            mDeleteTrans = -1;
            EventBus.getDefault().post(new ChildBusEvent("DELETE_CARDS", "DISCONNECT"));
        }
    }

    @Override
    public void onWatchResponse(boolean isWatchConnected) {
        mConnected = isWatchConnected;
        mStatus.setText(isWatchConnected ? R.string.status_connected : R.string.status_disconnected);
        // A sync asked for while disconnected runs now. The flag is cleared even when the watch
        // did not answer connected, so a failed connect drops the sync until the next SYNCRONIZE.
        if (mSyncPending && isWatchConnected)
            syncCards();
        mSyncPending = false;
    }

    public static String getPref(Context context, String key) {
        // A missing key reads as the empty string, never null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void setPref(Context context, String key, String value) {
        // apply() saves in the background, but the in-memory value is visible to getPref at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * True for the files of a card: card<ID>.jpg, code<ID>.png, info<ID>.txt and fav<ID>.txt, and
     * with withSort also for info_sort.txt.
     */
    public static boolean checkFileName(String name, boolean withSort) {
        // String.matches needs the whole name to match, so names such as cardX.jpg, card1.png or
        // dir/card1.jpg are rejected, and only digits may stand for <ID>.
        return name.matches("card\\d+\\.jpg|code\\d+\\.png|info\\d+\\.txt|fav\\d+\\.txt")
                || (withSort && name.equals("info_sort.txt"));
    }

    /**
     * Writes the card files of the zip at intent.getData() into the files dir, replacing those of
     * the same name; true when at least one was written.
     */
    public static boolean ImportFromContentZip(Context context, Intent intent) {
        int count = 0;
        // 16 KiB copy buffer, reused for every entry.
        byte[] buffer = new byte[16384];
        try (InputStream in = context.getContentResolver().openInputStream(intent.getData());
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            // Entries arrive in zip order; a name with a directory part, or any other name that
            // fails checkFileName, is skipped unread.
            while ((entry = zip.getNextEntry()) != null) {
                if (!checkFileName(entry.getName(), true)) continue;
                // A file of the same name is replaced; an entry named card1.jpg lands as card1.jpg
                // in the files dir.
                try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), entry.getName()))) {
                    int len;
                    while ((len = zip.read(buffer)) > 0)
                        out.write(buffer, 0, len);
                }
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as an unreadable URI, counts as failure even if some entries
            // were already written; those files are kept.
            count = 0;
        }
        // One toast covers both an error and a zip with no card entry, e.g. one holding only
        // notes.txt.
        if (count == 0)
            showToast(context, context.getResources().getString(R.string.mess_import_fail));
        return count > 0;
    }
}
