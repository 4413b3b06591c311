/*
 * Drives the library, puzzle list and volume info screens through Robolectric: each test starts
 * the splash, follows it into the library, then acts on rows by touch, clicks and dialog buttons,
 * checking both the views and the shared volumes family. Each later screen is built from the
 * intent the screen before it started, so extras such as selectedVolumeId pass along as they do in
 * the app. Every action is followed by idling the main looper for a fixed time so posted work
 * finishes before the test asserts. The family comes from the shared volumes manager, which the
 * screens also change.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvodex.sudoku.SudPuzzleActivity;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 4, 5 and 6: the library's swipe menu and row menu act on a volume; a volume opens its
 * puzzles in list and grid; a volume without puzzles opens its info with the action that fits it.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeScreensTest {

    /**
     * Advances the main looper's clock by the given time and runs every task that falls due within
     * it, delayed posts included.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static GenVolumesManager.Family family() {
        return GenVolumesManager.getSharedManager().getFamily();
    }

    /** Starts the launcher and opens the library it starts once the built-in volumes are in. */
    private static GenVolumesListActivity openLibrary() {
        Activity splash = Robolectric.buildActivity(GenSplashActivity.class).setup().get();
        // The splash starts the library only from its own posted work, which this wait lets run;
        // the intent it started is then used to build the library with the same extras.
        idle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        GenVolumesListActivity library = Robolectric.buildActivity(GenVolumesListActivity.class, next).setup().get();
        // Lets the library's posted work run so its rows exist before a test reads them.
        idle(600);
        return library;
    }

    private static SwipeMenuLayout row(Activity library, int index) {
        // Child 0 of the list is not a volume row, so row i is child i + 1; getChildAt counts
        // laid-out children, so this matches list positions only while the list is scrolled to its
        // top.
        RecyclerView list = library.findViewById(R.id.listview);
        return (SwipeMenuLayout) list.getChildAt(index + 1);
    }

    private static String title(SwipeMenuLayout row) {
        return ((TextView) row.findViewById(R.id.titleLabel)).getText().toString();
    }

    /** A finger drags the row from its right side to its left, as a user opens its menu. */
    private static void swipeOpen(Activity library, SwipeMenuLayout row) {
        RecyclerView list = library.findViewById(R.id.listview);
        // Touches at the row's vertical middle and 10 px in from its right edge; row bounds are in
        // list coordinates, and the events go to the list, which routes them to the row as it
        // would real touches.
        float y = row.getTop() + row.getHeight() / 2f;
        float from = row.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // A short first move, then a long one to x = 10: for a row 400 px wide the finger goes
        // 390, 290, then 10, a leftward drag of 380 px.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, from - 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, y, 0));
        // Lets the menu finish opening before the caller checks isOpen.
        idle(400);
    }

    @Test
    public void swipeMenuHidesAndUnhidesVolume() {
        GenVolumesListActivity library = openLibrary();
        SwipeMenuLayout row = row(library, 0);
        String name = title(row);
        View hide = row.findViewById(R.id.hideButton);
        // A volume that is not hidden offers hide in its menu but not unhide.
        assertEquals(View.VISIBLE, hide.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.unhideButton).getVisibility());

        swipeOpen(library, row);
        assertTrue(row.isOpen());
        // Open means the content view has moved left, uncovering the buttons behind it.
        assertTrue(row.getContentView().getTranslationX() < 0);
        hide.performClick();
        idle(400);

        // Family index 0 is the volume that row 0 showed; hiding it sets its flag, raises the
        // filter button's count and drops it from the current rows, so row 0 now shows another
        // title.
        assertTrue(family().getVolumeAtIndex(0).getIsHidden());
        assertEquals("Hidden (1)", ((TextView) library.findViewById(R.id.filterHiddenButton)).getText().toString());
        assertFalse(name.equals(title(row(library, 0))));

        // The hidden filter lists the hidden volume again, now marked with the hidden image and
        // offering unhide.
        library.findViewById(R.id.filterHiddenButton).performClick();
        idle(400);
        row = row(library, 0);
        assertEquals(name, title(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.hiddenImage).getVisibility());
        swipeOpen(library, row);
        assertTrue(row.isOpen());
        row.findViewById(R.id.unhideButton).performClick();
        idle(400);

        assertFalse(family().getVolumeAtIndex(0).getIsHidden());
        assertEquals("Hidden (0)", ((TextView) library.findViewById(R.id.filterHiddenButton)).getText().toString());
    }

    @Test
    public void restartFromRowMenuClearsTheVolumesSaves() throws Exception {
        GenVolumesListActivity library = openLibrary();
        GenVolumesManager.Volume volume = family().getVolumeAtIndex(0);
        GenVolumesManager.Puzzle puzzle = volume.getPuzzles().get(0);
        // The save goes where the app keeps this puzzle's files; its total of 65 makes the puzzle
        // saved and so the volume started.
        File save = new File(GenVolumesManager.getSharedManager().getPuzzlePersistPath(puzzle.getPuzzleId()), "save.xml");
        save.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(save)) {
            out.write("<save><header><time total=\"65\"/><flags solved=\"false\"/></header>"
                    + "<data><source>1</source></data></save>");
        }
        // What the save observer does when the engine writes it.
        puzzle.updateSave();
        // Progress is recomputed from the puzzles, and that is what makes getIsStarted true.
        volume.calculateProgress();
        assertTrue(volume.getIsStarted());

        // the row menu ("more") offers restart for a started volume
        SwipeMenuLayout row = row(library, 0);
        swipeOpen(library, row);
        // The more button opens an alert that lists the row's menu items.
        row.findViewById(R.id.moreButton).performClick();
        idle(400);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        int restart = -1;
        // The list holds MenuItems, so the restart entry is found by its item id rather than by a
        // fixed position.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.menubutton_restart) {
                restart = i;
            }
        }
        // Picking restart asks for confirmation in a second dialog, which becomes the latest
        // alert.
        items.performItemClick(null, restart, restart);
        idle(400);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(400);

        // Confirming deletes the save file and resets the puzzle's saved state and time and the
        // volume's started state.
        assertFalse(save.exists());
        assertFalse(puzzle.getIsSaved());
        assertEquals(0, puzzle.getTime());
        assertFalse(volume.getIsStarted());
    }

    @Test
    public void volumeOpensItsPuzzlesInListAndGridAndATapOpensThePuzzle() {
        GenVolumesListActivity library = openLibrary();
        GenVolumesManager.Volume volume = family().getVolumeAtIndex(1);
        // A volume with puzzles opens the puzzle list, passing its id as selectedVolumeId.
        row(library, 1).performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(GenPuzzlesListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(volume.getVolumeId(), intent.getStringExtra("selectedVolumeId"));

        GenPuzzlesListActivity puzzles = Robolectric.buildActivity(GenPuzzlesListActivity.class, intent).setup().get();
        idle(600);
        int count = volume.getPuzzles().size();
        ListView list = puzzles.findViewById(R.id.listview);
        GridView grid = puzzles.findViewById(R.id.gridview);
        // The list is the default view; its count is one more than the number of puzzles because
        // position 0 is a header row, which also holds the grid button.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(count + 1, list.getCount());
        assertEquals(volume.getName(), ((TextView) puzzles.findViewById(R.id.titleLabel)).getText().toString());
        // Nothing has been played, so every puzzle counts as new and none as saved or solved.
        assertEquals(Integer.toString(count), ((TextView) puzzles.findViewById(R.id.newCounterLabel)).getText().toString());
        assertEquals("0", ((TextView) puzzles.findViewById(R.id.savedCounterLabel)).getText().toString());
        assertEquals("0", ((TextView) puzzles.findViewById(R.id.solvedCounterLabel)).getText().toString());
        View first = list.getChildAt(1);
        // Puzzle rows start at child 1 and are numbered from 1; the difficulty label joins size
        // and difficulty with a single space.
        assertEquals("1", ((TextView) first.findViewById(R.id.bulletLabel)).getText().toString());
        GenVolumesManager.Puzzle puzzle = volume.getPuzzles().get(0);
        assertEquals(puzzle.getSize() + " " + puzzle.getDifficulty(),
                ((TextView) first.findViewById(R.id.difficultyLabel)).getText().toString());
        assertEquals(View.VISIBLE, puzzles.findViewById(R.id.helpButton).getVisibility());

        // the grid is chosen and kept
        list.getChildAt(0).findViewById(R.id.gridButton).performClick();
        idle(600);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        // A new activity for the same intent opens in grid, so the choice outlives the activity
        // that made it.
        puzzles = Robolectric.buildActivity(GenPuzzlesListActivity.class, intent).setup().get();
        idle(600);
        grid = puzzles.findViewById(R.id.gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, puzzles.findViewById(R.id.listview).getVisibility());

        // a tap on the second puzzle opens the puzzle screen on it
        int position = grid.getNumColumns() + 1;
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        Intent started = shadowOf(puzzles).getNextStartedActivity();
        assertEquals(SudPuzzleActivity.class.getName(), started.getComponent().getClassName());
        // The tap sets the tapped puzzle as the manager's current puzzle as well as starting the
        // puzzle screen.
        assertEquals(volume.getPuzzles().get(1).getPuzzleId(),
                GenVolumesManager.getSharedManager().getCurrentPuzzle().getPuzzleId());
    }

    @Test
    public void volumeWithoutPuzzlesOpensItsInfoAndItsAction() {
        // A paid volume as the catalog brings it: name, info, puzzles info and price, no puzzles.
        GenVolumesListActivity library = openLibrary();
        // newVolume only creates the volume; addVolume puts it in the family, and the posted
        // notification is what makes the open library refresh its rows.
        GenVolumesManager.Volume paid = GenVolumesManager.getSharedManager().newVolume("sumsudoku.vol.9");
        paid.setName("Vol. 9\nExpert");
        paid.setInfo("Twenty expert puzzles.");
        paid.setPuzzlesInfo("1.  9x9 Expert\n");
        paid.setPrice("$1.99");
        family().addVolume(paid);
        GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
        idle(400);

        // The All filter, then a scroll to the last position, so the new volume's row is laid out;
        // the loop then finds it among the laid-out children by its title.
        library.findViewById(R.id.filterAllButton).performClick();
        idle(400);
        RecyclerView rows = library.findViewById(R.id.listview);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle(400);
        SwipeMenuLayout row = null;
        for (int i = 1; i < rows.getChildCount(); i++) {
            if (title((SwipeMenuLayout) rows.getChildAt(i)).equals("Vol. 9\nExpert")) {
                row = (SwipeMenuLayout) rows.getChildAt(i);
            }
        }
        // A volume with no puzzles opens its info screen instead of a puzzle list.
        row.performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(GenVolumeInfoActivity.class.getName(), intent.getComponent().getClassName());

        GenVolumeInfoActivity info = Robolectric.buildActivity(GenVolumeInfoActivity.class, intent).setup().get();
        idle(600);
        assertEquals("Vol. 9\nExpert", ((TextView) info.findViewById(R.id.volumeInfoNameLabel)).getText().toString());
        assertEquals("Twenty expert puzzles.", ((TextView) info.findViewById(R.id.volumeInfoTextLabel)).getText().toString());
        assertEquals("1.  9x9 Expert\n", ((TextView) info.findViewById(R.id.volumeInfoPuzzlesLabel)).getText().toString());
        assertEquals("$1.99", ((TextView) info.findViewById(R.id.volumeInfoPriceLabel)).getText().toString());
        Button buy = info.findViewById(R.id.volumeInfoActionButton);
        // With a price set, the action button reads Buy followed by that price.
        assertEquals("Buy $1.99", buy.getText().toString());

        // No store here: the purchase ends in its error.
        buy.performClick();
        idle(600);
        // The purchase error dialog is the latest alert, and the volume stays unpurchased.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(info.getString(R.string.GenProductPurchaseErrorAlertMessage),
                shadowOf(error).getMessage().toString());
        assertFalse(paid.getIsPurchased());
    }

    @Test
    public void infoActionFitsTheVolume() {
        openLibrary();
        // a free volume not yet downloaded offers its download
        GenVolumesManager.Volume free = GenVolumesManager.getSharedManager().newVolume("sumsudoku.vol.8");
        family().addVolume(free);
        // buildActivity supplies the component, so the intent only needs the volume id extra.
        Intent intent = new Intent().putExtra("selectedVolumeId", free.getVolumeId());
        GenVolumeInfoActivity info = Robolectric.buildActivity(GenVolumeInfoActivity.class, intent).setup().get();
        idle(600);
        Button action = info.findViewById(R.id.volumeInfoActionButton);
        // No price and no puzzles: the button offers the download, and the price label shows the
        // free text.
        assertEquals(info.getString(R.string.GenVolumeInfoButtonDownload), action.getText().toString());
        assertEquals(info.getString(R.string.GenVolumeInfoLabelFree),
                ((TextView) info.findViewById(R.id.volumeInfoPriceLabel)).getText().toString());

        // an owned volume with its puzzles offers nothing
        GenVolumesManager.Volume owned = family().getVolumeAtIndex(0);
        intent = new Intent().putExtra("selectedVolumeId", owned.getVolumeId());
        info = Robolectric.buildActivity(GenVolumeInfoActivity.class, intent).setup().get();
        idle(600);
        // Volume 0 is built in and owned, with its puzzles, so the action button is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.volumeInfoActionButton).getVisibility());
    }
}
