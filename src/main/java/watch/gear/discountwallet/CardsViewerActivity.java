/*
 * Shows the app's stored cards in a two-column grid, lets the user sort, select, favorite,
 * annotate, reorder, export, share, import and delete them, and tells the rest of the app about
 * each change through EventBus. Every card is a group of files in the app's files directory
 * sharing one ID: card<ID>.jpg (the image that makes it a card), and optionally code<ID>.png,
 * info<ID>.txt and fav<ID>.txt. LoadCards rebuilds arrayList from those files, and updateCardList
 * sorts it by the "Card-Sort" preference and refreshes the adapter. The flags selectMode and
 * reorderMode decide what clicks, touches and the toolbar menus do. Bulk work on selected cards is
 * done here, or, for deletion, after a DELETE_CARDS ChildBusEvent arrives.
 */
package watch.gear.discountwallet;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the adapter's ItemListener, so taps, long presses and touches on grid items come back
 * here as onItemClick, onItemLongClick and onItemTouch.
 */
public class CardsViewerActivity extends AppCompatActivity implements ListCardsAdapter.ItemListener {

    // Layout elements
    private Toolbar   mTopToolbar;
    /**
     * Made visible only while selection mode or reorder mode is on, and hidden again when that
     * mode ends.
     */
    LinearLayout textSelPanel, reorderPanel;
    /**
     * Shows the count of selected cards while selection mode is on.
     */
    private TextView  mStatus;

    // Card list
    ArrayList    arrayList;
    RecyclerView recyclerView;
    /**
     * Gets the same arrayList instance that LoadCards clears and refills, so any reload must be
     * followed by a notify, which updateCardList does.
     */
    ListCardsAdapter adapter;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * selectMode is true while at least one card is selected. reorderMode is true between choosing
     * reorder in the menu and pressing a reorder panel button. fl_info_sort is true when
     * info_sort.txt gave at least one ID, and only then can the custom order be used.
     */
    boolean selectMode, reorderMode, fl_info_sort;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cards, menu);
        return true;
    }

    /**
     * Picks a comparator from the saved sort preference, sorts arrayList in place and refreshes
     * the grid. Custom order is used only when fl_info_sort is set; otherwise "Cust" falls back to
     * the default, and any value other than "Fav" or "Cust" also means the default, ID descending.
     */
    private void updateCardList() {
        Comparator<Object> cmp;

        String csort = MainActivity.getPref(getApplicationContext(), "Card-Sort");
        if (csort.equals("Fav")) {
            cmp = new Comparator<Object>() {
                @Override
                public int compare(final Object lhs, final Object rhs) {
                    // Favorites come first. For example, lhs not favorite and rhs favorite gives 1
                    // - 0 = 1, so lhs sorts after rhs. Cards with the same favorite status are
                    // then ordered by ID descending.
                    int ret = (((DataModel) rhs).isfav ? 1 : 0) - (((DataModel) lhs).isfav ? 1 : 0);
                    return (ret == 0) ? ((DataModel) rhs).ID.compareTo(((DataModel) lhs).ID) : ret;
                }
            };
        } else if (csort.equals("Cust") && fl_info_sort) {
            cmp = new Comparator<Object>() {
                @Override
                public int compare(final Object lhs, final Object rhs) {
                    // Ascending by csort: positions read from info_sort.txt start at 0, and cards
                    // not listed there get values from 100000 up, so they follow the listed ones.
                    return ((DataModel) lhs).csort - ((DataModel) rhs).csort;
                }
            };
        } else {
            cmp = new Comparator<Object>() {
                @Override
                public int compare(final Object lhs, final Object rhs) {
                    // IDs are compared as strings, so "9" sorts before "10" in this descending
                    // order, because '9' is greater than '1'.
                    return ((DataModel) rhs).ID.compareTo(((DataModel) lhs).ID);
                }
            };
        }
        // Sorting reorders the shared list in place, so the adapter must be notified right after
        // to redraw in the new order.
        Collections.sort(arrayList, cmp);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_sort_menu) {

            // The sort menu does nothing while selecting or reordering, so the order can't change
            // under a selection or an ongoing drag.
            if (selectMode || reorderMode) return super.onOptionsItemSelected(item);

            String csort = MainActivity.getPref(getApplicationContext(),"Card-Sort");
            // An empty preference is treated as "Date" only for marking the menu. updateCardList
            // gives the same default order for any value it doesn't recognise.
            if (csort.equals("")) csort = "Date";

            PopupMenu popup = new PopupMenu(this, mTopToolbar.findViewById(R.id.action_cards_menu));
            // A bullet marks the current sort choice. The item IDs 0, 1 and 2 are the values the
            // click listener switches on.
            popup.getMenu().add(0, 0, 0, (csort.equals("Date") ? "\u2022 ":" ") + getResources().getString(R.string.sort_menu_p1));
            popup.getMenu().add(0, 1, 1, (csort.equals("Fav") ? "\u2022 ":" ") + getResources().getString(R.string.sort_menu_p2));
            popup.getMenu().add(0, 2, 2, (csort.equals("Cust") ? "\u2022 ":" ") + getResources().getString(R.string.sort_menu_p3));

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 0: // Date
                            MainActivity.setPref(getApplicationContext(), "Card-Sort", "Date");
                            break;
                        case 1: // Fav
                            MainActivity.setPref(getApplicationContext(), "Card-Sort", "Fav");
                            break;
                        case 2: // Cust
                            MainActivity.setPref(getApplicationContext(), "Card-Sort", "Cust");
                            break;
                    }
                    // The preference is saved first because updateCardList reads it again to
                    // choose the comparator.
                    updateCardList();

                    // Post bus event
                    EventBus.getDefault().post(new MainBusEvent("SORT_CARDS", String.valueOf(item.getItemId())));
                    return true;
                }
            });
            popup.show();

        } else if (id == R.id.action_cards_menu) {

            PopupMenu popupMenu = new PopupMenu(this, mTopToolbar.findViewById(R.id.action_cards_menu));

            // With cards selected the menu offers export, share and delete of the selection;
            // otherwise it offers sync, full backup, import and reorder.
            if (selectMode) {

                // Список выделенных билетов
                final List<String> ids = new ArrayList<>();
                // The selected IDs are captured when the menu opens. The delete confirmation later
                // sends this list, not the selection as it is when the dialog is confirmed.
                for (Object curObj : arrayList)
                    if (((DataModel) curObj).selected) {
                        ids.add(((DataModel) curObj).ID );
                    }

                popupMenu.getMenu().add(0, 0, 0, R.string.cards_menu_p2).setIcon(R.drawable.icon_export);
                popupMenu.getMenu().add(0, 1, 1, R.string.cards_menu_p5).setIcon(R.drawable.icon_share);
                popupMenu.getMenu().add(0, 2, 2, R.string.cards_menu_p4).setIcon(R.drawable.icon_trash);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 0: // Export
                                ExportCards();
                                break;
                            case 1: // Share
                                ShareCards();
                                break;
                            case 2: // Delete
                                new AlertDialog.Builder(CardsViewerActivity.this)
                                        .setMessage(R.string.quest_cards_delete)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Sends the IDs as one comma-joined string, such as
                                                // "12,57". The files are removed only in
                                                // deleteCards, after a DELETE_CARDS ChildBusEvent
                                                // comes back.
                                                EventBus.getDefault().post(new MainBusEvent("DELETE_CARDS", TextUtils.join(",", ids)));
                                            }})
                                        .setNegativeButton(android.R.string.no, null).show();
                                break;
                        }
                        return true;
                    }
                });

            } else {

                popupMenu.getMenu().add(0, 0, 0, R.string.cards_menu_p1).setIcon(R.drawable.icon_sync);
                popupMenu.getMenu().add(0, 1, 1, R.string.cards_menu_p6).setIcon(R.drawable.icon_backup);
                popupMenu.getMenu().add(0, 2, 2, R.string.cards_menu_p3).setIcon(R.drawable.icon_import);
                popupMenu.getMenu().add(0, 3, 3, R.string.cards_menu_p7).setIcon(R.drawable.icon_reorder);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 0: // Sync
                                EventBus.getDefault().post(new MainBusEvent("SYNCRONIZE", ""));
                                break;
                            case 1: // Backup
                                ExportCards();
                                break;
                            case 2: // Import
                                ImportCards();
                                break;
                            case 3: // ReOrder
                                // Turns on drag mode. From now on onItemTouch starts drags, and
                                // clicks and long presses are ignored until onReorderClick ends
                                // the mode.
                                reorderMode = true;
                                reorderPanel.setVisibility(View.VISIBLE);
                                break;
                        }
                        return true;
                    }
                });
            }
            // Uses reflection to find PopupMenu's private mPopup helper and call
            // setForceShowIcon(true), so the icons added above are drawn. If any step fails, the
            // trace is printed and the menu still shows, just without icons.
            try {
                for (Field field : popupMenu.getClass().getDeclaredFields()) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                        Method method = cls.getMethod("setForceShowIcon", boolean.class);
                        method.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            popupMenu.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True for the files of the card with this exact ID: card, code, info or fav, then the ID, then
     * .jpg, .png or .txt.
     */
    private static boolean isFileOfCard(String name, String id) {
        // Pattern.quote makes the ID match literally, and matches() needs the whole name to fit.
        // So ID "12" matches "card12.jpg" and "info12.txt" but not "card123.jpg" or
        // "card12.jpg.bak".
        return name.matches("(card|code|info|fav)" + Pattern.quote(id) + "\\.(jpg|png|txt)");
    }

    /**
     * Packs every file of the selected cards into a zip in the cache directory and hands it to a
     * share chooser through a FileProvider URI. Any exception shows the share-failed toast and
     * leaves the selection as it is.
     */
    private void ShareCards() {
        File f = new File(getApplicationContext().getFilesDir().getAbsolutePath());
        // Список выделенных билетов
        final List<String> ids = new ArrayList<>();
        for (Object curObj : arrayList)
            if (((DataModel) curObj).selected) {
                ids.add(((DataModel) curObj).ID);
            }
        // Список файлов
        File[] lstFiles = f.listFiles(new FilenameFilter() {
            // A file is kept if it belongs to one of the selected IDs and also passes
            // MainActivity.checkFileName with false, the same test used for a selection export.
            public boolean accept(File dir, String name) {
                for (String cur_id : ids)
                    if (isFileOfCard(name, cur_id) && MainActivity.checkFileName(name, false)) return true;
                return false;
            }
        });

        // Start to export
        try {
            // Create the zip file
            byte[] buffer = new byte[16384];

            // A fixed name in the cache directory, so each share overwrites the previous archive
            // instead of piling up files.
            String out_file = getCacheDir().getPath() + File.separator + "gwcards.zip";
            File fx = new File(out_file);
            // The old archive is deleted first so nothing left over from an earlier share remains
            // in the file.
            if (fx.exists())
                fx.delete();
            FileOutputStream out = new FileOutputStream(out_file);
            ZipOutputStream zipfile = new ZipOutputStream(out);
            zipfile.setMethod(ZipOutputStream.DEFLATED);
            zipfile.setLevel(6);

            for (File curFile : lstFiles) {
                // Add to zip all files
                FileInputStream srcFile = new FileInputStream(new File(curFile.getAbsolutePath()));
                zipfile.putNextEntry(new ZipEntry(curFile.getName()));

                int len;
                // Copies in 16 KB chunks until read returns -1. Each file's bytes go into the
                // entry opened just before it.
                while ((len = srcFile.read(buffer)) >= 0) {
                    zipfile.write(buffer, 0, len);
                }
                srcFile.close();
                zipfile.closeEntry();
            }
            // Closing the ZipOutputStream writes the zip's central directory. Without it the
            // receiving app would get an unreadable archive.
            zipfile.close(); // Завершаем ZIP
            out.flush();
            out.close();

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is the package name plus ".provider", so it must match the
            // FileProvider declared for the app, and the cache directory must be among that
            // provider's shared paths.
            Uri fileuri= FileProvider.getUriForFile(CardsViewerActivity.this, getApplicationContext().getPackageName() + ".provider", fx);
            share.putExtra(Intent.EXTRA_STREAM, fileuri);
            share.setType("application/zip");
            // 3333 is the code onActivityResult checks to show the share-success toast.
            startActivityForResult(share, 3333);

            // The selection is cleared as soon as the share activity is launched, without waiting
            // for its result.
            cancelSelect();

        } catch ( Exception e ) {
            // Произошла ошибка
            MainActivity.showToast(getApplicationContext(), getResources().getString(R.string.mess_share_fail));
            e.printStackTrace();
        }
    }


    /**
     * Asks for confirmation, then opens the system "create document" picker for a zip. The actual
     * writing is done in onActivityResult, when the picked location comes back.
     */
    private void ExportCards() {

        // An empty card list shows a toast instead, so no empty archive is offered.
        if (arrayList.size() > 0) {

            new AlertDialog.Builder(CardsViewerActivity.this)
                    .setMessage(selectMode ? R.string.quest_cards_export : R.string.quest_cards_backup)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Date curDate = Calendar.getInstance().getTime();

                            // The 12-digit timestamp (year, month, day, hour, minute) follows a
                            // "gwcards" prefix for a selection export or a "gwbackup" prefix for a
                            // full backup.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/zip");
                            intent.putExtra(Intent.EXTRA_TITLE, (selectMode ? "gwcards" : "gwbackup") + formatter.format(curDate) + ".zip");
                            // 1111 marks a selection export and 1112 a full backup. Both go
                            // through the same branch of onActivityResult and differ only in the
                            // toast text.
                            startActivityForResult(intent, selectMode ? 1111 : 1112);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        } else MainActivity.showToast(getApplicationContext(), getResources().getString(R.string.mess_eport_empty));
    }

    /**
     * Confirms, then opens the system picker for a zip. The chosen document is handled under
     * request code 2222 in onActivityResult.
     */
    private void ImportCards() {

        new AlertDialog.Builder(CardsViewerActivity.this)
                .setMessage(R.string.quest_cards_import)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("application/zip");
                        startActivityForResult(intent, 2222);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled pickers and share sheets return other result codes and are ignored without any
        // message.
        if (resultCode == RESULT_OK) {

            switch(requestCode) {
                // Shows the success toast only; the cached zip is kept until the next share
                // replaces it.
                case 3333:
                    MainActivity.showToast(getApplicationContext(), getResources().getString(R.string.mess_share_ok));
                    break;

                case 2222: // Import
                    // The list is reloaded and resorted only when
                    // MainActivity.ImportFromContentZip reports success.
                    if (MainActivity.ImportFromContentZip(getApplicationContext(), intent)) {
                        LoadCards(); updateCardList();
                    }
                    break;

                // Both codes share one block: the output URI comes from the picker, and the set of
                // files depends on selectMode at the time the result arrives.
                case 1111: // Export
                case 1112: // Backup

                    File folder = new File(getApplicationContext().getFilesDir().getAbsolutePath());
                    File[] lstFiles;
                    // Rebuilds the selected IDs from the current list, so it relies on the
                    // selection still being in place when the picker returns.
                    if (selectMode) {
                        // Список выделенных билетов
                        final List<String> ids = new ArrayList<>();
                        for (Object curObj : arrayList)
                            if (((DataModel) curObj).selected) {
                                ids.add(((DataModel) curObj).ID);
                            }
                        // Список файлов
                        lstFiles = folder.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                for (String cur_id : ids)
                                    if (isFileOfCard(name, cur_id) && MainActivity.checkFileName(name, false)) return true;
                                return false;
                            }
                        });
                    } else {
                        // A full backup takes every file in the directory for which checkFileName
                        // with true accepts the name, not only files matched by isFileOfCard.
                        lstFiles = folder.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return MainActivity.checkFileName(name, true);
                            }
                        });
                    }

                    // When no file matches, nothing is written and no toast is shown, and the
                    // document the picker created stays as it is.
                    if (lstFiles.length > 0) {
                        // Start to export
                        try {
                            // Create the zip file
                            byte[] buffer = new byte[16384];
                            // Writes through the ContentResolver into the document the user
                            // picked, rather than to a local path, so the archive can land
                            // wherever the picker allows.
                            OutputStream out = getContentResolver().openOutputStream(intent.getData());
                            ZipOutputStream zipfile = new ZipOutputStream(out);
                            zipfile.setMethod(ZipOutputStream.DEFLATED);
                            zipfile.setLevel(6);

                            for (File curFile : lstFiles) {
                                // Add to zip all files
                                FileInputStream srcFile = new FileInputStream(new File(curFile.getAbsolutePath()));
                                zipfile.putNextEntry(new ZipEntry(curFile.getName()));

                                int len;
                                while ((len = srcFile.read(buffer)) >= 0) {
                                    zipfile.write(buffer, 0, len);
                                }
                                srcFile.close();
                                zipfile.closeEntry();
                            }

                            zipfile.close(); // Завершаем ZIP
                            out.flush();
                            out.close();

                            // Гасим выделение
                            if (selectMode) cancelSelect();
                            // The success toast is chosen by request code: 1111 gives the export
                            // message and 1112 the backup message.
                            MainActivity.showToast(getApplicationContext(), getResources().getString(requestCode == 1111 ? R.string.mess_export_ok : R.string.mess_backup_ok));

                        } catch ( Exception e ) {
                            // Произошла ошибка
                            MainActivity.showToast(getApplicationContext(), getResources().getString(requestCode == 1111 ? R.string.mess_export_fail : R.string.mess_backup_fail));
                            e.printStackTrace();
                        }
                    }
            }
        }
    }

    /**
     * Clears arrayList and refills it with one DataModel per card*.jpg file. Each card gets its
     * ID, its favorite flag from the existence of fav<ID>.txt, and a csort position from
     * info_sort.txt. Callers must then call updateCardList, because this method neither sorts nor
     * notifies the adapter.
     */
    private void LoadCards() {
        // Read files list
        String ext_dir = getApplicationContext().getFilesDir().getAbsolutePath();
        // Cleared first so that a reload after an import or a bus event leaves no deleted cards or
        // duplicates behind.
        arrayList.clear();

        File folder = new File(ext_dir);
        File[] lstFiles = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only the jpg card image defines a card. A code, info or fav file with no card
                // jpg is never shown.
                return name.startsWith("card") && name.endsWith(".jpg");
            }
        });

        // Check file info_sort.txt
        final Map<String, Integer> map = new HashMap<>();

        // info_sort.txt holds one card ID per line in the saved custom order, as written by
        // onReorderClick.
        File finfo = new File(getApplicationContext().getFilesDir().getAbsolutePath(), "info_sort.txt");
        if (finfo.exists()) {
            // Read file info_sort.txt
            try (BufferedReader reader = new BufferedReader(new FileReader(finfo))) {
                String line;
                int idx = 0;
                while ((line = reader.readLine()) != null) {
                    // Each ID maps to its zero-based line number. If an ID appears twice, its
                    // later line wins.
                    map.put(line, idx++);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With no file, an unreadable file or an empty file, custom sorting stays off, and "Cust"
        // falls back to ID order in updateCardList.
        fl_info_sort = (map.size() > 0);

        // Cards not listed in info_sort.txt are numbered from 100000 upward, in the order
        // listFiles returns them, so they sort after the listed ones.
        int csort = 100000;
        for (File curFile : lstFiles) {
            // Example: "card42.jpg" gives "fav42.txt", whose existence sets the favorite flag.
            String fav_file = curFile.getName().replace("card", "fav").replace(".jpg", ".txt");

            // The ID is the file name with "card" and ".jpg" removed, so "card42.jpg" gives ID
            // "42".
            DataModel cur_data = new DataModel(
                    curFile.getName().replace("card", "").replace(".jpg", ""),
                    curFile.getName(),
                    curFile.getAbsolutePath(),
                    new File(ext_dir, fav_file).exists()
            );

            if (map.containsKey(cur_data.ID)) {
                cur_data.csort = map.get(cur_data.ID);
            } else {
                cur_data.csort=csort++;
            }
            arrayList.add(cur_data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Flags are reset and the toolbar set up before the list is built, because the menus and
        // click handlers read them.
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_name);
        setContentView(R.layout.activity_cards_viewer);

        selectMode = false;
        reorderMode = false;
        fl_info_sort = false;

        // Define Toolbar
        mTopToolbar = findViewById(R.id.card_toolbar);
        mTopToolbar.setTitle(R.string.app_list_caption);
        setSupportActionBar(mTopToolbar);

        // Registered here and unregistered in onDestroy, so ChildBusEvents reach this screen only
        // while it exists.
        EventBus.getDefault().register(this);

        // text selected panel
        textSelPanel = findViewById(R.id.textSelPanel);
        mStatus = findViewById(R.id.textSel);

        // reorder panel
        reorderPanel = findViewById(R.id.reorderPanel);

        // Card list
        recyclerView = findViewById(R.id.recyclerView);
        // Create the card list
        arrayList = new ArrayList<>();
        // Load all bonuscards files
        LoadCards();
        // Set data to the recycle view
        adapter = new ListCardsAdapter(this, arrayList, this);
        // Observer to show/hide message "emty list"
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Runs on every notifyDataSetChanged, so the empty-list message follows each
                // reload, delete and sort.
                findViewById(R.id.emty_info).setVisibility(arrayList.size() == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        recyclerView.setAdapter(adapter);
        // The observer is registered before this first sort, so its notify already sets the
        // empty-list message for the initial load.
        updateCardList();

        // Show the cards in a two-column grid
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        // Each row holds two cards.
        recyclerView.setLayoutManager(mLayoutManager);

        // Drag support for reorder mode
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
        // attach ItemTouchHelper to RecyclerView
        mItemTouchHelper = new ItemTouchHelper(callback);
        // The ItemTouchHelper does drags only when onItemTouch calls startDrag, which happens only
        // in reorder mode.
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * In reorder mode a tap is ignored; in selection mode it toggles the card like a long press;
     * otherwise it opens a dialog with the card image, barcode, favorite checkbox and editable
     * notes.
     */
    @Override
    public void onItemClick(final DataModel item) {
        if (reorderMode) return;
        if (selectMode) {
            onItemLongClick(item);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            builder.setCancelable(true);

            View dialogLayout = inflater.inflate(R.layout.activity_card_popup, null);
            builder.setView(dialogLayout);

            final CheckBox isfav = dialogLayout.findViewById(R.id.isfav);
            isfav.setChecked(item.isfav);
            isfav.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final boolean favnew = ((CompoundButton) view).isChecked();
                    // The checkbox has already flipped on click, so it is set back at once and
                    // changed only after the user confirms, and only if the fav file write
                    // succeeds.
                    isfav.setChecked(!favnew);
                    new AlertDialog.Builder(CardsViewerActivity.this)
                            .setMessage(favnew ? R.string.quest_cards_add_favor : R.string.quest_cards_del_favor)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Update fav status for card
                                    String fname = item.image.replace("card", "fav").replace(".jpg", ".txt");
                                    File file = new File(fname);
                                    try {
                                        // Favorite status lives in the file system: writing
                                        // fav<ID>.txt with "1" marks a favorite, and deleting it
                                        // clears the mark. This is the file LoadCards and
                                        // SYNCHRO_FAV check.
                                        if (favnew) {
                                            FileOutputStream outputStream = new FileOutputStream(file);
                                            outputStream.write("1".getBytes());
                                            outputStream.flush();
                                            outputStream.close();
                                        } else {
                                            if (file.exists())
                                                file.delete();
                                        }
                                        // The in-memory flag is updated so the re-sort is correct
                                        // without a full reload.
                                        item.isfav = favnew;
                                        updateCardList();

                                        // Post bus event
                                        EventBus.getDefault().post(new MainBusEvent("FAV_CHANGED", item.ID + ":" + favnew));
                                        // Reached only when no exception was thrown above, so a
                                        // failed write leaves the checkbox in its old state.
                                        isfav.setChecked(favnew);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });

            // Load card image
            ImageView card = dialogLayout.findViewById(R.id.card);
            // The code and info paths are built from the card image path: "card" becomes "code" or
            // "info", and the extension is swapped.
            card.setImageBitmap(BitmapFactory.decodeFile(item.image));

            // Load code image
            String bar_code = item.image.replace("card", "code").replace(".jpg", ".png");
            // The barcode view is left empty when the card has no code png.
            if (new File(bar_code).exists()) {
                ImageView barcode = dialogLayout.findViewById(R.id.barcode);
                barcode.setImageBitmap(BitmapFactory.decodeFile(bar_code));
            }
            // Read it and get the text information
            final String info_file = item.image.replace("card", "info").replace(".jpg", ".txt");
            // The notes start empty, so a card with no info file compares against "" when the
            // dialog closes.
            String info = "";
            final EditText note_view = dialogLayout.findViewById(R.id.card_info);
            if (new File(info_file).exists()) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(info_file));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with no separator, so line breaks in a stored note are
                        // lost on display. For example, "a" then "b" shows as "ab".
                        info += line;
                    }
                    reader.close();
                } catch (IOException e) {
                    Log.e("notes_err", e.getLocalizedMessage());
                }
                note_view.setText(info.trim());
            }

            // A snapshot of the note as shown. Closing the dialog compares the edit box against it
            // to decide whether to ask about saving.
            final String finalInfo = info.trim();
            builder.setPositiveButton(R.string.lb_CLOSE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any difference from the loaded text, including clearing it, triggers the
                    // save question. Equal text closes without writing.
                    if (!finalInfo.equals(note_view.getText().toString())) {
                        new AlertDialog.Builder(CardsViewerActivity.this)
                                .setMessage(R.string.quest_info_changed)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        File file = new File(info_file);
                                        if (file.exists())
                                            file.delete();

                                        try {
                                            FileOutputStream outputStream = new FileOutputStream(file);
                                            String new_info = note_view.getText().toString();
                                            // An emptied note is stored as a single space, so the
                                            // info file keeps some content; the trim when loading
                                            // turns it back into "".
                                            outputStream.write((new_info.equals("") ? " " : new_info).getBytes());
                                            outputStream.flush();
                                            outputStream.close();

                                            // Post bus event
                                            EventBus.getDefault().post(new MainBusEvent("INFO_CHANGED", info_file));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }
                    // The card dialog closes whatever the answer, and the save question is shown
                    // as a separate dialog.
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            // Small dialog
            Rect displayRectangle = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            // Keeps the dialog's width and sets its height to 70% of the visible window, for
            // example 1400 px for a 2000 px frame.
            alert.getWindow().setLayout(alert.getWindow().getAttributes().width, (int)(displayRectangle.height() * 0.7f));
        }
    }

    /**
     * Toggles the card's selection and recounts. Selection mode begins with the first selected
     * card and ends when the count drops to zero. Ignored in reorder mode.
     */
    @Override
    public void onItemLongClick(DataModel item) {
        if (reorderMode) return;
        item.selected = !item.selected;
        adapter.notifyDataSetChanged();

        int cnt_selected = 0;
        for (Object curObj : arrayList)
            if (((DataModel) curObj).selected) cnt_selected++;

        // Deselecting the last card leaves selection mode completely, hiding the panel.
        if (cnt_selected == 0) {
            cancelSelect();
        } else {
            // For example, with three cards selected the status reads the cards-selected label
            // followed by ": 3".
            mStatus.setText(getResources().getString(R.string.cards_selected) + ": " + cnt_selected);
            if (!selectMode) {
                selectMode = true;
                textSelPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Drags start only in reorder mode; elsewhere a touch does nothing here.
     */
    @Override
    public void onItemTouch(RecyclerView.ViewHolder e, DataModel item) {
        if (reorderMode) mItemTouchHelper.startDrag(e);
    }

    /**
     * Clears every card's selected flag as well as the mode, so selection-based actions that run
     * later find nothing selected.
     */
    private void cancelSelect() {
        selectMode = false;
        for (Object curObj : arrayList)
            ((DataModel) curObj).selected = false;
        adapter.notifyDataSetChanged();
        textSelPanel.setVisibility(View.GONE);
    }

    /**
     * Button handler for the selection panel; it drops the whole selection.
     */
    public void onCancelClick(View view) {
        cancelSelect();
    }

    /**
     * Handles both reorder panel buttons. The button tagged "reorderOk" saves the current order;
     * any other button leaves the files alone. Both then re-sort and leave reorder mode.
     */
    public void onReorderClick(View view) {
        // The tag is compared with equals on getTag(), so each reorder panel button needs a tag
        // set.
        if (view.getTag().equals("reorderOk")) {
            File finfo = new File(getApplicationContext().getFilesDir().getAbsolutePath(), "info_sort.txt");
            FileWriter writer;
            try {
                // Rewrites info_sort.txt from scratch with the list's current order, one ID per
                // line, and sets each csort to its index, so the re-sort below keeps this order.
                writer = new FileWriter(finfo, false);
                for (int i=0; i < arrayList.size(); i++) {
                    writer.append(((DataModel)arrayList.get(i)).ID);
                    writer.append("\n");
                    ((DataModel) arrayList.get(i)).csort = i;
                }
                writer.flush();
                writer.close();

                // Set and update sort type
                MainActivity.setPref(getApplicationContext(),"Card-Sort","Cust");
                fl_info_sort = true;

                // Post bus event
                EventBus.getDefault().post(new MainBusEvent("REORDER_CARDS", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On cancel, sorting again by the saved preference undoes the drags in the list, since the
        // csort values were not changed.
        updateCardList();
        reorderMode = false;
        reorderPanel.setVisibility(View.GONE);
    }
    /**
     * Unregisters before the activity is destroyed, matching the registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Handles ChildBusEvents on the main thread. UPDATE_CARDS reloads everything, SYNCHRO_FAV
     * rechecks one card's fav file, and DELETE_CARDS deletes the selection or one card depending
     * on its parameter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChildBusEvent(ChildBusEvent event) {
        if (event.getType().equals("UPDATE_CARDS")) {
            LoadCards();
            updateCardList();
        } else if (event.getType().equals("SYNCHRO_FAV")) {
            for (Object curObj : arrayList) {
                // The parameter is a card ID. Only the matching card's flag is refreshed from
                // fav<ID>.txt, and the loop stops there.
                if (((DataModel) curObj).ID.equals(event.getParam())) {
                    ((DataModel) curObj).isfav = new File(getApplicationContext().getFilesDir().getAbsolutePath(), "fav" + event.getParam() + ".txt").exists();
                    updateCardList();
                    break;
                }
            }
        } else if (event.getType().equals("DELETE_CARDS")) {
            // "WATCHOK" deletes the current selection at once. "DISCONNECT" asks the user first.
            // Any other parameter is taken as the ID of a single card to delete.
            if (event.getParam().equals("WATCHOK")) {
                deleteCards(true, "");
            } else if (event.getParam().equals("DISCONNECT")) {
                new AlertDialog.Builder(CardsViewerActivity.this)
                        .setMessage(R.string.quest_cards_force_delete)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteCards(true, "");
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            } else {
                deleteCards(false, event.getParam());
            }
        }
    }

    /**
     * With selected true it deletes every selected card and ignores cid; otherwise it deletes only
     * the card with ID cid. All matching files are removed from disk and the cards are dropped
     * from the list, and the selection is then cleared.
     */
    private void deleteCards(boolean selected, final String cid) {
        // Список выделенных билетов
        final List<String> ids = new ArrayList<>();
        if (selected) {
            for (Object curObj : arrayList)
                if (((DataModel) curObj).selected) {
                    ids.add(((DataModel) curObj).ID);
                }
        } else {
            ids.add(cid);
        }

        // Удаляем выделенное
        File f = new File(getApplicationContext().getFilesDir().getAbsolutePath());
        // Список файлов
        File[] lstFiles = f.listFiles(new FilenameFilter() {
            // Unlike export and share, no checkFileName test applies here: every card, code, info
            // and fav file of these IDs is removed.
            public boolean accept(File dir, String name) {
                for (String cur_id : ids)
                    if (isFileOfCard(name, cur_id)) return true;
                return false;
            }
        });
        // The result of each delete is not checked, so a file that can't be deleted stays on disk
        // without any message.
        for (File curFile : lstFiles) {
            curFile.delete();
        }

        // Удаляем карты из списка
        Iterator<Object> iterator = arrayList.iterator();
        // An iterator is used so entries can be removed while walking the list without a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            DataModel curObj = (DataModel) iterator.next();
            if ((selected && curObj.selected) || (!selected && curObj.ID.equals(cid)))  iterator.remove();
        }
        // Сброс состояния выбора
        cancelSelect();

        // The toast appears only if some file matched, so an ID with no files on disk deletes
        // silently.
        if (lstFiles.length > 0)
            MainActivity.showToast(getApplicationContext(), getResources().getString(R.string.mess_card_deleted));
    }

    /**
     * Back always starts MainActivity and closes this screen instead of just popping the back
     * stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(CardsViewerActivity.this, MainActivity.class));
        finish();
    }
}
