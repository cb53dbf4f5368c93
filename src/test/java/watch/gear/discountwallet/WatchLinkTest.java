/*
 * Tests the phone–watch link end to end. WatchDevice is switched on or off, files the app sends
 * show up in the folder WatchDevice.folder gives, and fromWatch delivers a file from that folder
 * to the phone and then idles. openTwoCards sets up cards A and B with A a favourite, so B is
 * listed first.
 */
package watch.gear.discountwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.samsung.android.sdk.accessory.WatchDevice;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class WatchLinkTest extends AppTest {
    private static final String A = "20240101120000", B = "20240202120000";
    private File watch;

    private void openTwoCards() throws Exception {
        startMain();
        // The folder where files sent to the watch appear; command.txt there holds the last
        // command sent.
        watch = WatchDevice.folder(main);
        write("card" + A + ".jpg", "a");
        write("card" + B + ".jpg", "b");
        write("fav" + A + ".txt", "1");
        openList();
    }

    private String watchCommand() throws Exception {
        // Commands are one line, so only the first line is read.
        return Files.readAllLines(new File(watch, "command.txt").toPath()).get(0);
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    private void fromWatch(String name, String text) throws Exception {
        File file = new File(watch, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        // idle() afterwards lets MainActivity handle the received file and post to the list.
        WatchDevice.sendToPhone(file);
        idle();
    }

    @Test
    public void syncConnectsFirstThenSendsEveryCardFile() throws Exception {
        // Off before the start, so the app opens disconnected and the sync must connect first.
        WatchDevice.switchOff();
        openTwoCards();
        assertEquals("Watch: not connected", status());
        write("temp.txt", "not a card file");
        WatchDevice.switchOn();
        // Item 0 without a selection is sync: SYNCRONIZE waits for the connection and then sends
        // the card files; temp.txt fails checkFileName and stays on the phone.
        menu(R.id.action_cards_menu, 0);
        String[] sent = watch.list();
        Arrays.sort(sent);
        assertEquals(Arrays.asList("card" + A + ".jpg", "card" + B + ".jpg", "fav" + A + ".txt"), Arrays.asList(sent));
        assertEquals("Watch: connected", status());
    }

    private void deleteBoth() {
        // Position 0 is B and position 1 is A, so the command lists B before A.
        cardView(0).performLongClick();
        cardView(1).performClick();
        // Item 2 with a selection is delete, confirmed with yes.
        menu(R.id.action_cards_menu, 2);
        yes();
    }

    @Test
    public void deleteWaitsForTheWatch() throws Exception {
        openTwoCards();
        deleteBoth();
        // Both IDs go in one command, comma-separated in list order; the list and the files, fav A
        // included, are cleared only after the watch took the command.
        assertEquals("DELETE_CARDS:" + B + "," + A, watchCommand());
        assertEquals(Collections.emptyList(), shownIds());
        assertEquals(0, files.list().length);
    }

    @Test
    public void deleteWithTheWatchOffAsksAgain() throws Exception {
        openTwoCards();
        WatchDevice.switchOff();
        // With the watch off, the delete is answered DISCONNECT and both cards stay.
        deleteBoth();
        assertEquals(2, shownIds().size());
        // The second yes answers the question of deleting on the phone only.
        yes();
        assertEquals(Collections.emptyList(), shownIds());
        assertFalse(new File(files, "card" + A + ".jpg").exists());
    }

    @Test
    public void favouriteChangeReachesTheWatch() throws Exception {
        openTwoCards();
        // Position 1 is card A, the favourite; unticking it and confirming sends FAV_CHANGED with
        // false and removes its fav file.
        cardView(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.isfav).performClick();
        yes();
        assertEquals("FAV_CHANGED:" + A + ":false", watchCommand());
        assertFalse(new File(files, "fav" + A + ".txt").exists());
    }

    @Test
    public void cardFileFromTheWatchShowsInTheList() throws Exception {
        openTwoCards();
        fromWatch("card20250101120000.jpg", "c");
        assertEquals(Arrays.asList("20250101120000", B, A), shownIds());
    }

    @Test
    public void commandsFromTheWatchChangeTheList() throws Exception {
        openTwoCards();
        // The watch marks B: MainActivity writes fav B, posts SYNCHRO_FAV so that item 0 (B) shows
        // the mark, and deletes the received command.txt.
        fromWatch("command.txt", "FAV_CHANGED:" + B + ":true");
        assertTrue(((DataModel) viewer.arrayList.get(0)).isfav);
        assertTrue(new File(files, "fav" + B + ".txt").exists());
        assertFalse(new File(files, "command.txt").exists());

        // A card whose ID is 1 followed by B shows that the delete matches whole IDs: this file
        // survives while B's files go.
        write("card1" + B + ".jpg", "a card whose ID holds B");
        fromWatch("command.txt", "DELETE_CARDS:" + B);
        assertEquals(Arrays.asList(A), shownIds());
        assertFalse(new File(files, "fav" + B + ".txt").exists());
        assertTrue(new File(files, "card1" + B + ".jpg").exists());
    }

    @Test
    public void failuresLeaveTheLinkDown() throws Exception {
        WatchDevice.switchOff();
        openTwoCards();
        // Starting with the watch off reports no watch found and a disconnected status.
        assertEquals("No watch found", ShadowToast.getTextOfLatestToast());
        assertEquals("Watch: not connected", status());

        WatchDevice.switchOn();
        menu(R.id.action_cards_menu, 0);
        cardView(0).performLongClick();
        // The delete is posted straight on the bus while connected, and switching the watch off
        // before idle() makes its transfer fail. onFileActionError then answers DISCONNECT, so the
        // list asks about deleting anyway and the command never reaches the watch.
        EventBus.getDefault().post(new MainBusEvent("DELETE_CARDS", B));
        WatchDevice.switchOff();
        idle();
        assertEquals("Watch: not connected", status());
        assertEquals(main.getString(R.string.quest_cards_force_delete),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(2, shownIds().size());
        assertFalse(new File(watch, "command.txt").exists());
    }
}
