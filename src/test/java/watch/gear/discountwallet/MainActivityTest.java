/*
 * Tests MainActivity's own screen flows: the connected status at start, opening the card list and
 * coming back, creating a card through CardActivity and handing its result back with
 * receiveResult, and the static helpers. newCard keeps the request intent in request so that
 * returnResult answers exactly that request.
 */
package watch.gear.discountwallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class MainActivityTest extends AppTest {

    @Test
    public void startsConnectedAndOpensTheCardList() {
        startMain();
        assertEquals("Watch: connected", ((TextView) main.findViewById(R.id.status)).getText().toString());
        openList();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.emty_info).getVisibility());
        // Back from the list starts MainActivity, found as the next started activity.
        viewer.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent request;

    private CardActivity newCard() {
        main.findViewById(R.id.btn_new_card).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        return start(CardActivity.class, request);
    }

    private void returnResult(CardActivity card) {
        // Passes CardActivity's result code and intent to main's onActivityResult, as happens when
        // it finishes.
        shadowOf(main).receiveResult(request, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
    }

    private static int shownColour(CardActivity card) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.card)).getDrawable()).getBitmap();
        // One sample pixel of the shown card is compared to tell the templates apart.
        return shown.getPixel(20, 150);
    }

    @Test
    public void newCardIsStoredAndListed() {
        startMain();
        CardActivity card = newCard();
        // imageButton2 steps to another template; then the text is typed and Enter is pressed.
        card.findViewById(R.id.imageButton2).performClick();
        EditText text = card.findViewById(R.id.card_text);
        text.setText("Bakery");
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(0xffad1457, shownColour(card));
        click(card, R.string.lb_OK);
        returnResult(card);

        // The files dir was empty before, so its one file is the new card, named card plus the
        // 14-digit creation time.
        String[] stored = files.list();
        assertEquals(1, stored.length);
        assertTrue(stored[0], stored[0].matches("card\\d{14}\\.jpg"));
        assertEquals("Card added", ShadowToast.getTextOfLatestToast());
        openList();
        // The list item's text is the card's file name.
        assertEquals(stored[0], ((DataModel) viewer.arrayList.get(0)).text);
    }

    @Test
    public void templatesWrapAroundAndCancelStoresNothing() {
        startMain();
        CardActivity card = newCard();
        int first = shownColour(card);
        // From the first template, imageButton1 and then imageButton2 lead back to the starting
        // colour, so the two buttons step in opposite directions.
        card.findViewById(R.id.imageButton1).performClick();
        assertEquals(0xffef6c00, shownColour(card));
        card.findViewById(R.id.imageButton2).performClick();
        assertEquals(first, shownColour(card));

        // Cancel finishes CardActivity with a result that onActivityResult ignores, so nothing is
        // written.
        click(card, R.string.lb_CANCEL);
        assertTrue(card.isFinishing());
        returnResult(card);
        assertEquals(0, files.list().length);
    }

    @Test
    public void helpersKeepToTheirRules() throws Exception {
        startMain();
        // Accepted names: card plus digits with .jpg, code with .png, info and fav with .txt.
        for (String name : new String[]{"card20240101120000.jpg", "code1.png", "info1.txt", "fav1.txt"})
            assertTrue(name, MainActivity.checkFileName(name, false));
        // info_sort.txt needs withSort; the others fail the pattern or, like dir/card1.jpg, hold
        // more than a bare name.
        for (String name : new String[]{"info_sort.txt", "cardX.jpg", "card1.png", "temp_card.png", "command.txt", "dir/card1.jpg"})
            assertFalse(name, MainActivity.checkFileName(name, false));
        assertTrue(MainActivity.checkFileName("info_sort.txt", true));

        assertEquals("", MainActivity.getPref(main, "Card-Sort"));
        MainActivity.setPref(main, "Card-Sort", "Fav");
        assertEquals("Fav", MainActivity.getPref(main, "Card-Sort"));

        // Of four entries only card1.jpg and info_sort.txt pass checkFileName; notes.txt and
        // x/card2.jpg are skipped.
        assertTrue(MainActivity.ImportFromContentZip(main, zipOf("card1.jpg", "notes.txt", "x/card2.jpg", "info_sort.txt")));
        String[] imported = files.list();
        Arrays.sort(imported);
        assertArrayEquals(new String[]{"card1.jpg", "info_sort.txt"}, imported);

        // A zip with no card entry and bytes that are no zip both return false and show the
        // failure toast.
        assertFalse(MainActivity.ImportFromContentZip(main, zipOf("notes.txt")));
        assertFalse(MainActivity.ImportFromContentZip(main, content("no zip at all".getBytes())));
        assertEquals("Import failed: no cards in the file", ShadowToast.getTextOfLatestToast());
    }
}
