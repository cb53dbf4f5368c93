/*
 * Checks the card list screen on three cards that openThreeCards copies into the files dir from
 * one asset picture, with IDs OLD < MID < NEW and OLD marked favourite and given a note. The tests
 * take the same paths a user takes: a long press and taps to select, toolbar popups picked by
 * position, confirmation dialogs, and the document picker or share intent, whose results are fed
 * back with receiveResult. Card files whose ID only contains another card's ID are written on
 * purpose, to check that export and share pick files by exact ID.
 */
package watch.gear.discountwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CardsViewerActivityTest extends AppTest {
    /**
     * Resolved against the working directory the tests run in, and copied under each card name as
     * a real image.
     */
    static final Path PICTURE = Paths.get("src/main/assets/card1.png");
    /**
     * IDs in creation-time form, so newest first gives NEW, MID, OLD.
     */
    private static final String OLD = "20240101120000", MID = "20240202120000", NEW = "20240303120000";

    /** Three cards, the oldest a favourite with a note. */
    private void openThreeCards() throws Exception {
        startMain();
        for (String id : new String[]{OLD, MID, NEW})
            Files.copy(PICTURE, new File(files, "card" + id + ".jpg").toPath());
        write("fav" + OLD + ".txt", "1");
        write("info" + OLD + ".txt", "note");
        openList();
    }

    private void select(int... positions) {
        // A long press starts the selection with the first position; each later tap adds its card.
        cardView(positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++)
            cardView(positions[i]).performClick();
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                names.add(entry.getName());
        }
        // Sorted so the assertions do not depend on the order in which the export wrote the
        // entries.
        names.sort(null);
        return names;
    }

    @Test
    public void listsCardsInTwoColumnsWithTheFavouriteMark() throws Exception {
        openThreeCards();
        // Two columns, newest first, and the mark only on OLD, the favourite at position 2.
        assertEquals(2, ((GridLayoutManager) viewer.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList(NEW, MID, OLD), shownIds());
        assertEquals(View.INVISIBLE, cardView(0).findViewById(R.id.isfav).getVisibility());
        assertEquals(View.VISIBLE, cardView(2).findViewById(R.id.isfav).getVisibility());
        // emty_info is hidden while there are cards; MainActivityTest checks that it shows on an
        // empty list.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.emty_info).getVisibility());
    }

    @Test
    public void sortsByFavouritesThenCustomOrderAndKeepsTheChoice() throws Exception {
        openThreeCards();
        // Popup position 1 puts favourites first and the rest newest first, giving OLD, then NEW,
        // MID; the choice is saved as the Card-Sort preference.
        menu(R.id.action_sort_menu, 1);
        assertEquals(Arrays.asList(OLD, NEW, MID), shownIds());
        assertEquals("Fav", MainActivity.getPref(main, "Card-Sort"));

        write("info_sort.txt", MID + "\n" + OLD + "\n" + NEW + "\n");
        // The order file is written after the list has loaded, so UPDATE_CARDS is posted to make
        // the list reload before the custom sort at position 2 uses its MID, OLD, NEW order.
        viewer.onChildBusEvent(new ChildBusEvent("UPDATE_CARDS", ""));
        menu(R.id.action_sort_menu, 2);
        assertEquals(Arrays.asList(MID, OLD, NEW), shownIds());
        // Position 0 returns to date order and saves Date.
        menu(R.id.action_sort_menu, 0);
        assertEquals(Arrays.asList(NEW, MID, OLD), shownIds());
        assertEquals("Date", MainActivity.getPref(main, "Card-Sort"));
    }

    @Test
    public void selectsByLongPressAndTapAndCancels() throws Exception {
        openThreeCards();
        select(0, 2);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.textSelPanel).getVisibility());
        assertEquals("Selected: 2", ((TextView) viewer.findViewById(R.id.textSel)).getText().toString());
        // Tapping a selected card deselects it: two selected become one.
        cardView(2).performClick();
        assertEquals("Selected: 1", ((TextView) viewer.findViewById(R.id.textSel)).getText().toString());

        // Cancel hides the panel and leaves card 0 unselected.
        click(viewer, R.string.lb_CANCEL);
        assertEquals(View.GONE, viewer.findViewById(R.id.textSelPanel).getVisibility());
        assertFalse(((DataModel) viewer.arrayList.get(0)).selected);
    }

    /** Answers the document picker that the export asked for with a file of this test. */
    private File pickDocument(int requestCode) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(viewer).getNextStartedActivityForResult();
        // The export must ask for a new document with its own request code: 1111 for a selection,
        // 1112 for a full backup.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals(requestCode, asked.requestCode);
        File target = File.createTempFile("export", ".zip");
        Uri uri = Uri.fromFile(target);
        // The content resolver hands the export a stream into the temp file, so the zip can be
        // read back afterwards.
        shadowOf(viewer.getContentResolver()).registerOutputStream(uri, new FileOutputStream(target));
        shadowOf(viewer).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return target;
    }

    @Test
    public void exportsTheSelectionAndBacksUpEverything() throws Exception {
        openThreeCards();
        // With info_sort.txt and a card whose ID is 1 followed by OLD, the files dir now holds
        // seven card files.
        write("info_sort.txt", OLD);
        write("card1" + OLD + ".jpg", "a card whose ID holds OLD");
        select(2);
        // With a selection, popup item 0 exports it after the confirmation.
        menu(R.id.action_cards_menu, 0);
        yes();
        // Only the three files of exactly OLD go in; the card1 file and info_sort.txt stay out.
        assertEquals(Arrays.asList("card" + OLD + ".jpg", "fav" + OLD + ".txt", "info" + OLD + ".txt"), entries(pickDocument(1111)));
        assertEquals("Cards exported", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, viewer.findViewById(R.id.textSelPanel).getVisibility());

        // The selection panel is gone, so the same popup's item 1 now backs up every file: three
        // cards, the card1 file, OLD's fav and info, and info_sort.txt make 7.
        menu(R.id.action_cards_menu, 1);
        yes();
        assertEquals(7, entries(pickDocument(1112)).size());
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheSelectionAsAZip() throws Exception {
        openThreeCards();
        write("card1" + NEW + ".jpg", "a card whose ID holds NEW");
        select(0);
        // With a selection, item 1 shares instead of backing up.
        menu(R.id.action_cards_menu, 1);
        // The share intent is started for a result, so it is read from the for-result queue.
        Intent share = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("watch.gear.discountwallet.provider", zip.getAuthority());
        // The zip is built in the cache dir as gwcards.zip and handed out under the app's
        // .provider authority; it holds only NEW's card, not the one whose ID merely contains NEW.
        assertEquals(Arrays.asList("card" + NEW + ".jpg"), entries(new File(viewer.getCacheDir(), "gwcards.zip")));
    }

    @Test
    public void importsAZipIntoTheList() throws Exception {
        openThreeCards();
        // Without a selection, item 2 imports, after a confirmation, from a document the user
        // opens.
        menu(R.id.action_cards_menu, 2);
        yes();
        ShadowActivity.IntentForResult asked = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        // The picked zip holds one card with an ID later than NEW, so it is listed first.
        shadowOf(viewer).receiveResult(asked.intent, Activity.RESULT_OK, zipOf("card20250101120000.jpg"));
        assertEquals(Arrays.asList("20250101120000", NEW, MID, OLD), shownIds());
    }

    @Test
    public void reordersByDragAndSavesOnlyOnOk() throws Exception {
        openThreeCards();
        // Item 3 shows the reorder panel; onItemMove(0, 2) moves NEW from the front to the end, so
        // NEW, MID, OLD becomes MID, OLD, NEW.
        menu(R.id.action_cards_menu, 3);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.reorderPanel).getVisibility());
        viewer.adapter.onItemMove(0, 2);
        viewer.findViewById(R.id.reorderPanel).findViewWithTag("reorderOk").performClick();
        assertEquals(Arrays.asList(MID, OLD, NEW), shownIds());
        // OK writes the new order, one ID per line, to info_sort.txt and switches the sort to
        // Cust.
        assertEquals(Arrays.asList(MID, OLD, NEW), Files.readAllLines(new File(files, "info_sort.txt").toPath()));
        assertEquals("Cust", MainActivity.getPref(main, "Card-Sort"));

        menu(R.id.action_cards_menu, 3);
        // Moving 0 to 1 would give OLD, MID, NEW, but Cancel keeps the saved order and hides the
        // panel.
        viewer.adapter.onItemMove(0, 1);
        viewer.findViewById(R.id.reorderPanel).findViewWithTag("reorderCancel").performClick();
        assertEquals(Arrays.asList(MID, OLD, NEW), shownIds());
        assertEquals(View.GONE, viewer.findViewById(R.id.reorderPanel).getVisibility());
    }

    @Test
    public void detailsShowTheCardAndSaveNoteAndFavourite() throws Exception {
        openThreeCards();
        Files.copy(PICTURE, new File(files, "code" + MID + ".png").toPath());
        // Position 1 is MID, which gets a barcode picture here, so the dialog shows both the card
        // and the barcode.
        cardView(1).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((ImageView) details.findViewById(R.id.card)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) details.findViewById(R.id.barcode)).getDrawable() instanceof BitmapDrawable);

        CheckBox favourite = details.findViewById(R.id.isfav);
        // Changing the mark asks for confirmation: yes keeps the new mark and writes the fav file,
        // and answering no to the second change leaves the box checked.
        favourite.performClick();
        yes();
        assertTrue(favourite.isChecked());
        assertTrue(new File(files, "fav" + MID + ".txt").exists());
        favourite.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(favourite.isChecked());

        ((EditText) details.findViewById(R.id.card_info)).setText("new note");
        // The note is saved only after the dialog's OK and a second confirmation.
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        yes();
        assertEquals(Arrays.asList("new note"), Files.readAllLines(new File(files, "info" + MID + ".txt").toPath()));
    }
}
