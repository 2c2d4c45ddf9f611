/*
 * Edits the roadbook the way a user does: position cards and their toolbars, the enter and edit
 * dialogs, the floating button, undo, new, and saving and loading through the file selector.
 * Dialog fragments are found by tag once their transactions and the main looper have run, and the
 * roadbook is read back by reflection. Edits are checked on the list's size and on each position's
 * name, distance and pass time in seconds since midnight. Saving is checked on the files it leaves
 * on external storage.
 */
package com.melbelix.pro;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melbelix.pro.dialogs.FileSelectorDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoadbookEditingTest extends AppCase {
    private MainActivity main;

    private Roadbook roadbook() throws Exception {
        return field(main, "roadbook");
    }

    private View card(int index) {
        return card(main, index);
    }

    /**
     * Showing a dialog fragment is a pending transaction, so it is executed and the main looper
     * idled before the dialog is fetched.
     */
    private AlertDialog dialog(String tag) {
        main.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void type(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click lets the work the click queued on the main looper run before the test
     * reads the roadbook.
     */
    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardsDialogsFabAndUndoEditTheRoadbook() throws Exception {
        main = startMain().get();
        View fab = main.findViewById(R.id.fab);

        // Selecting a card shows its toolbar and hides the floating button until the edit ends.
        card(0).findViewById(R.id.positionClickable).performClick();
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.positionToolbar).getVisibility());
        assertEquals(View.GONE, fab.getVisibility());

        // Insert places the new position after card 0, so it becomes index 1 of three. The dialog
        // reads "12,5" as 12.5 and "12:10:30" as 12 * 3600 + 10 * 60 + 30 = 43830.
        card(0).findViewById(R.id.insert).performClick();
        AlertDialog enter = dialog("positionEnterDialog");
        type(enter, R.id.position_name, "Bridge");
        type(enter, R.id.position_distance, "12,5");
        type(enter, R.id.position_pass_time, "12:10:30");
        press(enter, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, roadbook().size());
        Position bridge = roadbook().get(1);
        assertEquals("Bridge", bridge.name);
        assertEquals(12.5, bridge.distance, 0);
        assertEquals(43830, bridge.hms_passTime);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The insert has also written Navigator/autosave.rbk on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Navigator/autosave.rbk").isFile());

        card(1).findViewById(R.id.edit).performClick();
        AlertDialog edit = dialog("positionEditDialog");
        type(edit, R.id.position_name, "Old bridge");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Old bridge", roadbook().get(1).name);

        // iAmHere sets the inner odometer to the position's 12.5 and gives the position a new pass
        // time, which undo restores.
        card(1).findViewById(R.id.iAmHere).performClick();
        idle();
        assertEquals(12.5, innerDistance(), 0);
        assertTrue(roadbook().get(1).hms_passTime != 43830);
        shadowOf(main).clickMenuItem(R.id.action_undo);
        assertEquals(43830, roadbook().get(1).hms_passTime);

        // The floating button adds a nameless position at the current distance, 12.5, right after
        // the one at 12.5.
        fab.performClick();
        assertEquals(4, roadbook().size());
        assertEquals(12.5, roadbook().get(2).distance, 0);
        assertNull(roadbook().get(2).name);

        shadowOf(main).clickMenuItem(R.id.action_undo);
        assertEquals(3, roadbook().size());

        // The edit dialog's neutral button removes the position.
        card(1).findViewById(R.id.edit).performClick();
        press(dialog("positionEditDialog"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, roadbook().size());

        // New leaves the fresh two-position roadbook with its finish at 60.
        shadowOf(main).clickMenuItem(R.id.action_new);
        assertEquals(2, roadbook().size());
        assertEquals(60.0, roadbook().get(1).distance, 0);
    }

    /**
     * Collects the entries as shown: folders carry a trailing slash and .. stands for the parent.
     */
    private List<String> entries(AlertDialog selector) {
        ListAdapter adapter = ((ListView) selector.findViewById(R.id.fs_list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    /**
     * Clicks an entry by its position with no view; an entry that is not listed gives position -1.
     */
    private void open(AlertDialog selector, String entry) {
        ListView list = (ListView) selector.findViewById(R.id.fs_list);
        int position = entries(selector).indexOf(entry);
        list.performItemClick(null, position, position);
    }

    @Test
    public void saveToANewFolderThenLoadFromIt() throws Exception {
        main = startMain().get();
        main.findViewById(R.id.fab).performClick();
        assertEquals(3, roadbook().size());

        shadowOf(main).clickMenuItem(R.id.action_save);
        AlertDialog selector = dialog("fileSelectorDialog");
        // In save mode the neutral button offers a new folder. The name goes into the folder
        // dialog's promptView, and the selector reopens inside the new folder.
        assertEquals(View.VISIBLE, selector.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        press(selector, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog folder = dialog("newFolderDialog");
        ((EditText) field(main.getFragmentManager().findFragmentByTag("newFolderDialog"), "promptView")).setText("rally");
        press(folder, DialogInterface.BUTTON_POSITIVE);
        selector = dialog("fileSelectorDialog");
        File rally = new File(Environment.getExternalStorageDirectory(), "rally");
        assertEquals(rally.getAbsolutePath(), text(selector.findViewById(R.id.fs_path).getRootView(), R.id.fs_path));
        // The file name field sets the saved name, so stage1.rbk lands in rally.
        type(selector, R.id.fs_file_name, "stage1.rbk");
        press(selector, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(rally, "stage1.rbk").isFile());
        // A file that is not a roadbook, kept for the last load.
        new FileWriter(new File(rally, "notes.txt")).append("not a roadbook").close();

        shadowOf(main).clickMenuItem(R.id.action_new);
        assertEquals(2, roadbook().size());

        shadowOf(main).clickMenuItem(R.id.action_load);
        selector = dialog("fileSelectorDialog");
        // New folder belongs to saving: it would reopen the selector as a save
        assertEquals(View.GONE, selector.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertTrue(entries(selector).contains("rally/"));
        open(selector, "rally/");
        // Inside rally only .. and stage1.rbk are listed; notes.txt is left out.
        assertEquals("[.., stage1.rbk]", entries(selector).toString());
        open(selector, "stage1.rbk");
        press(selector, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, roadbook().size());

        // a file that is no roadbook: the roadbook stays and a toast tells
        shadowOf(main).clickMenuItem(R.id.action_load);
        selector = dialog("fileSelectorDialog");
        open(selector, "rally/");
        // The name can still be typed even though it is not listed. Loading it fails, keeps the
        // three positions and shows the error toast without closing the activity.
        type(selector, R.id.fs_file_name, "notes.txt");
        press(selector, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, roadbook().size());
        assertEquals(main.getString(R.string.error_loading_roadbook), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
