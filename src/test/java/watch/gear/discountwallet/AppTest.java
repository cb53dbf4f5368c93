/*
 * Base of the Robolectric UI tests. Before each test WatchDevice is switched on; the test then
 * starts MainActivity with startMain, opens the card list with openList and drives both through
 * the helpers. start() runs each activity through setup() and records its controller so
 * closeActivities can close it, and idle() runs the main looper so that posted events, dialogs and
 * popups settle before asserting. main, viewer and files are set only by startMain and openList,
 * so write, shownIds and cardView need those called first.
 */
package watch.gear.discountwallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.samsung.android.sdk.accessory.WatchDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the app as a user does, MainActivity first and the card list from its button, and drives
 * its menus and dialogs. Every activity started here is closed after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Controllers of every activity started through start(), closed in order after each test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    MainActivity main;
    CardsViewerActivity viewer;
    File files;

    @Before
    public void watchOn() {
        // Tests that need the watch off switch it off themselves after this.
        WatchDevice.switchOn();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : started)
            controller.close();
    }

    <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start and resume, and idle() then lets the
        // work it posted run.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    void startMain() {
        main = start(MainActivity.class, null);
        files = main.getFilesDir();
    }

    void openList() {
        main.findViewById(R.id.btn_cards).performClick();
        // Robolectric only records the intent the button started, so the list is started here from
        // that intent.
        viewer = start(CardsViewerActivity.class, shadowOf(main).getNextStartedActivity());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void write(String name, String text) throws IOException {
        File file = new File(files, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    /** The card IDs in the order the list shows them. */
    List<String> shownIds() {
        List<String> ids = new ArrayList<>();
        // Reads the adapter's backing list directly, so no layout is needed to learn the order.
        for (Object item : viewer.arrayList)
            ids.add(((DataModel) item).ID);
        return ids;
    }

    View cardView(int position) {
        // Measuring and laying out at 1000 by 4000 pixels makes the layout manager create views
        // for the first positions, which findViewByPosition then returns.
        viewer.recyclerView.measure(0, 0);
        viewer.recyclerView.layout(0, 0, 1000, 4000);
        return viewer.recyclerView.getLayoutManager().findViewByPosition(position);
    }

    /** Taps a toolbar action, then the popup's item at position. */
    void menu(int action, int position) {
        viewer.findViewById(action).performClick();
        // The toolbar action opens a popup window; its list is found by walking the popup's
        // content view.
        ListView list = findList(shadowOf(viewer.getApplication()).getLatestPopupWindow().getContentView());
        // performItemClick needs a view, so one is made from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        // Depth-first search: the first ListView found wins, and null means there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** A zip of entries named as given, as a document picker hands it in. */
    static Intent zipOf(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, so no entry is empty.
                zip.write(name.getBytes());
            }
        }
        return content(bytes.toByteArray());
    }

    static Intent content(byte[] data) {
        // The URI ends in the byte count, so contents of different lengths never share a URI.
        Uri uri = Uri.parse("content://documents/" + data.length);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(data));
        return new Intent().setData(uri);
    }

    /** Clicks the view that shows a text. */
    static void click(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Only the first view showing the text is clicked; views.get(0) throws if no view shows
        // it.
        views.get(0).performClick();
    }

    /** Clicks a button of the newest dialog. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling after the click lets the dialog's action, and anything it posts, finish.
        idle();
    }

    static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }
}
