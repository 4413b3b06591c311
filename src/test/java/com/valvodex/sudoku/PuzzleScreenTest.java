package com.valvodex.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvodex.generic.GenNativeBitmap;
import com.valvodex.generic.GenPuzzleActionsActivity;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenPuzzlesListActivity;
import com.valvodex.generic.GenPuzzlesListFragment;
import com.valvodex.generic.GenSplashActivity;
import com.valvodex.generic.GenVolumesListActivity;
import com.valvodex.generic.GenVolumesManager;

import host.ShadowCloseWriteFileObserver;
import host.ShadowPuzzleEngine;
import host.ShadowStartActivitiesInstrumentation;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 10 and 11: the puzzle screen around the engine (its menu, the actions screen, the engine's
 * calls into Java) and the progress a save written by the engine brings to the lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPuzzleEngine.class, ShadowPuzzleEngine.Sudoku.class,
        ShadowPuzzleEngine.Bitmaps.class, ShadowCloseWriteFileObserver.class,
        ShadowStartActivitiesInstrumentation.class})
public class PuzzleScreenTest {
    private GenVolumesListActivity library;
    private GenPuzzlesListActivity list;
    private ActivityController<SudPuzzleActivity> puzzleController;

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs a call from the engine's own thread, as the engine does, and lets the UI handle it. */
    private static void fromEngine(GenPuzzleActivity puzzle, Runnable call) {
        puzzle.runOnGLThreadAndWait(call);
        idle(500);
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(1500);
        return activity;
    }

    @Before
    public void startApp() {
        System.err.println("DBG start " + System.currentTimeMillis());
        ShadowPuzzleEngine.solved = ShadowPuzzleEngine.hasUndo = ShadowPuzzleEngine.hasRedo = false;
        ShadowPuzzleEngine.autoFill = false;
        ShadowPuzzleEngine.calls.clear();
        ActivityController<GenSplashActivity> splash = Robolectric.buildActivity(GenSplashActivity.class).setup();
        idle(2000);
        System.err.println("DBG splash " + System.currentTimeMillis());
        library = start(GenVolumesListActivity.class, shadowOf(splash.get()).getNextStartedActivity());
        System.err.println("DBG library " + System.currentTimeMillis());
    }

    /** Opens the first volume's puzzle list and taps its first puzzle. */
    private SudPuzzleActivity openFromList() {
        String volumeId = GenVolumesManager.getSharedManager().getFamily().getVolumeAtIndex(0).getVolumeId();
        list = start(GenPuzzlesListActivity.class, new Intent(library, GenPuzzlesListActivity.class)
                .putExtra(GenPuzzlesListFragment.SELECTED_VOLUME_ID, volumeId));
        System.err.println("DBG list " + System.currentTimeMillis());
        ListView rows = list.findViewById(R.id.listview);
        int first = rows.getHeaderViewsCount();
        rows.performItemClick(rows.getAdapter().getView(first, null, rows), first, rows.getItemIdAtPosition(first));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SudPuzzleActivity.class.getName(), intent.getComponent().getClassName());
        puzzleController = Robolectric.buildActivity(SudPuzzleActivity.class, intent).setup();
        idle(1500);
        return puzzleController.get();
    }

    private static MenuItem item(Activity activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Taps a button of the actions screen and hands its result back to the puzzle. */
    private static void action(SudPuzzleActivity puzzle, String key) {
        shadowOf(puzzle).clickMenuItem(R.id.barbutton_actions);
        Intent intent = shadowOf(puzzle).getNextStartedActivityForResult().intent;
        GenPuzzleActionsActivity actions = start(GenPuzzleActionsActivity.class, intent);
        actions.getWindow().getDecorView().findViewWithTag(key).performClick();
        assertTrue(actions.isFinishing());
        shadowOf(puzzle).receiveResult(intent, shadowOf(actions).getResultCode(), shadowOf(actions).getResultIntent());
        idle(500);
    }

    private static boolean engineGot(String call) {
        return ShadowPuzzleEngine.calls.contains(call + "@GLThread");
    }

    @Test
    public void opensFromPuzzleListAndNowSolvingAndFinishesWithoutPuzzle() {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        SudPuzzleActivity puzzle = openFromList();
        String puzzleId = manager.getPlayingPuzzleId();
        assertEquals(manager.getFamily().getVolumeAtIndex(0).getPuzzleAtIndex(0).getPuzzleId(), puzzleId);
        fromEngine(puzzle, () -> { });
        assertTrue(ShadowPuzzleEngine.calls.get(0).startsWith("setPuzzle " + puzzleId + "@"));
        assertTrue(engineGot("restart"));

        int more = manager.getFamily().getMoreVolumesCount();
        TextView badge = puzzle.getActionBar().getCustomView().findViewById(R.id.backBadge);
        assertEquals(String.valueOf(more), badge.getText().toString());
        assertEquals(more > 0 ? View.VISIBLE : View.INVISIBLE, badge.getVisibility());

        // The load overlay covers the board until the engine reports the puzzle loaded.
        ViewGroup frame = (ViewGroup) ((ViewGroup) puzzle.findViewById(android.R.id.content)).getChildAt(0);
        View overlay = frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        fromEngine(puzzle, () -> GenPuzzleActivity.onNativePuzzleChanged(0));
        assertEquals(View.GONE, overlay.getVisibility());

        // "Now solving" in the library opens the playing puzzle again.
        manager.setCurrentPuzzleId(manager.getFamily().getVolumeAtIndex(0).getPuzzleAtIndex(1).getPuzzleId());
        System.err.println("DBG click " + shadowOf(library).clickMenuItem(R.id.actionbutton_nowsolving) + " " + System.currentTimeMillis());
        Intent intent;
        do {
            intent = shadowOf(library).getNextStartedActivity();
            System.err.println("DBG " + intent + " app " + shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() + " playing " + GenVolumesManager.getSharedManager().getPlayingPuzzleId());
        } while (!intent.getComponent().getClassName().equals(SudPuzzleActivity.class.getName()));
        start(SudPuzzleActivity.class, intent);
        assertEquals(puzzleId, manager.getCurrentPuzzleId());
        assertEquals(puzzleId, manager.getPlayingPuzzleId());

        manager.setCurrentPuzzleId(null);
        assertTrue(Robolectric.buildActivity(SudPuzzleActivity.class).create().get().isFinishing());
    }

    @Test
    public void menuAndActionsHandOnToTheEngine() {
        SudPuzzleActivity puzzle = openFromList();

        // Undo and redo are dimmed while the engine reports none.
        assertFalse(item(puzzle, R.id.barbutton_undo).isEnabled());
        assertEquals(130, item(puzzle, R.id.barbutton_redo).getIcon().getAlpha());
        ShadowPuzzleEngine.hasUndo = true;
        fromEngine(puzzle, () -> GenPuzzleActivity.onNativePuzzleChanged(1));
        assertTrue(item(puzzle, R.id.barbutton_undo).isEnabled());
        assertFalse(item(puzzle, R.id.barbutton_redo).isEnabled());
        shadowOf(puzzle).clickMenuItem(R.id.barbutton_undo);
        fromEngine(puzzle, () -> { });
        assertTrue(engineGot("undo"));

        // Auto pencil marks: on at once; off asks keep, delete or cancel.
        shadowOf(puzzle).clickMenuItem(R.id.barbutton_auto_pencilmarks);
        fromEngine(puzzle, () -> { });
        assertTrue(engineGot("autofillMarks"));
        item(puzzle, R.id.barbutton_auto_pencilmarks);
        shadowOf(puzzle).clickMenuItem(R.id.barbutton_auto_pencilmarks);
        AlertDialog keep = dialog();
        assertEquals(puzzle.getString(R.string.GenKeepPencilmarksWarningAlertMessage), message(keep));
        click(keep, DialogInterface.BUTTON_POSITIVE);
        fromEngine(puzzle, () -> { });
        assertTrue(engineGot("clearKeepMarks"));

        // Solve and restart ask first.
        action(puzzle, "solve");
        AlertDialog solve = dialog();
        assertEquals(puzzle.getString(R.string.GenSolvePuzzleWarningAlertMessage), message(solve));
        click(solve, DialogInterface.BUTTON_POSITIVE);
        action(puzzle, "restart");
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        fromEngine(puzzle, () -> { });
        assertTrue(engineGot("solve"));
        assertEquals(1, ShadowPuzzleEngine.calls.stream().filter(c -> c.startsWith("restart")).count());

        // Check shows the errors the engine counts and lets it show them.
        ShadowPuzzleEngine.errors = 2;
        action(puzzle, "check");
        fromEngine(puzzle, () -> { });
        AlertDialog check = dialog();
        assertEquals(String.format(puzzle.getString(R.string.AllCheckPuzzleAlertMessage), 2), message(check));
        click(check, DialogInterface.BUTTON_POSITIVE);
        fromEngine(puzzle, () -> { });
        assertTrue(engineGot("showErrors"));

        // Info shows variant, size, id and difficulty, and copies them.
        action(puzzle, "info");
        AlertDialog info = dialog();
        GenVolumesManager.Puzzle current = GenVolumesManager.getSharedManager().getCurrentPuzzle();
        String text = message(info);
        assertTrue(text, text.startsWith("Variant: Sum Sudoku (Sum Sudoku)\nSize: " + current.getSize()
                + "\nID: " + current.getPuzzleId() + "\nDifficulty: " + current.getDifficulty()));
        click(info, DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) puzzle.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Settings and help open their screens; settings changed tell the engine.
        action(puzzle, "settings");
        Intent settings = shadowOf(puzzle).getNextStartedActivityForResult().intent;
        assertEquals(SudSettingsActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(puzzle).receiveResult(settings, Activity.RESULT_OK, null);
        fromEngine(puzzle, () -> { });
        assertTrue(engineGot("settingsChanged"));
        action(puzzle, "help");
        assertEquals(SudHelpActivity.class.getName(),
                shadowOf(puzzle).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void engineCallsIntoJava() {
        SudPuzzleActivity puzzle = openFromList();
        assertEquals(0, GenPuzzleActivity.getNativeDeviceOrientation());

        // The user's move solved it: congratulations with the time.
        ShadowPuzzleEngine.solved = true;
        ShadowPuzzleEngine.playTime = 3725;
        fromEngine(puzzle, () -> GenPuzzleActivity.onNativePuzzleChanged(1));
        AlertDialog congratulations = dialog();
        assertEquals(GenVolumesManager.getSharedManager().getCurrentPuzzle().getName(),
                shadowOf(congratulations).getTitle().toString());
        assertEquals("Congratulations! You solved the puzzle in 01:02:05.", message(congratulations));
        assertFalse(item(puzzle, R.id.barbutton_auto_pencilmarks).isEnabled());
        click(congratulations, DialogInterface.BUTTON_POSITIVE);

        fromEngine(puzzle, GenPuzzleActivity::onNativeAlertCursorTip);
        assertEquals(puzzle.getString(R.string.GenCursorTipAlertMessage), message(dialog()));
        fromEngine(puzzle, SudPuzzleActivity::onNativePuzzleShowZeroCombination);
        assertEquals(puzzle.getString(R.string.KakWrongNumberInBlockErrorAlertMessage), message(dialog()));

        // A toolbar refresh rebuilds the menu from the engine's state.
        ShadowPuzzleEngine.solved = false;
        fromEngine(puzzle, () -> GenPuzzleActivity.onNativePuzzleChanged(2));
        ShadowPuzzleEngine.autoFill = true;
        fromEngine(puzzle, SudPuzzleActivity::onNativeRefreshToolbar);
        assertTrue(item(puzzle, R.id.barbutton_auto_pencilmarks).isEnabled());

        // The engine's shapes come as w x h ARGB pixels: a filled circle is opaque in its middle
        // and clear in its corner.
        GenNativeBitmap.createCircleBitmapFillStroke(8, 20, 20, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        byte[] circle = ShadowPuzzleEngine.bitmap;
        assertEquals(20 * 20 * 4, circle.length);
        assertEquals((byte) 255, circle[(10 * 20 + 10) * 4 + 3]);
        assertEquals(0, circle[3]);
        GenNativeBitmap.createStarBitmapFillStroke(10, 12, 1, 0, 0, 1);
        assertEquals(10 * 12 * 4, ShadowPuzzleEngine.bitmap.length);

        puzzleController.pause().stop().destroy();
        assertEquals(-1, GenPuzzleActivity.getNativeDeviceOrientation());
    }

    @Test
    public void savedProgressReachesTheLists() throws Exception {
        openFromList();
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        GenVolumesManager.Volume volume = manager.getPlayingVolume();
        GenVolumesManager.Puzzle playing = manager.getPlayingPuzzle();
        assertFalse(playing.getIsSaved());

        // The engine writes the solved puzzle's save into the folder it asks the app for.
        String caf = playing.getCaf();
        String solution = caf.substring(caf.indexOf("<source>") + 8, caf.indexOf("</source>")).replace("-", "");
        File save = new File(manager.getPuzzlePersistPath(playing.getPuzzleId()), "save.xml");
        try (FileWriter out = new FileWriter(save)) {
            out.write("<save><header><time total=\"65\"/><flags solved=\"true\"/></header>"
                    + "<data><source>" + solution + "</source></data></save>");
        }
        for (int i = 0; i < 100 && !playing.getIsSolved(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(playing.getIsSolved());
        assertEquals(65, playing.getTime());
        assertEquals(1.0f, playing.getProgress(), 0);
        assertNotNull(playing.getSmallThumbnail());
        assertEquals(1, volume.getCompleted());

        // The puzzle list shows it solved, with its time and thumbnail; the library counts it.
        assertEquals("1", ((TextView) list.findViewById(R.id.solvedCounterLabel)).getText().toString());
        ListView rows = list.findViewById(R.id.listview);
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        assertEquals("00:01:05", ((TextView) row.findViewById(R.id.timeLabel)).getText().toString());
        ImageView thumbnail = row.findViewById(R.id.thumbnailImage);
        assertSame(playing.getSmallThumbnail(), ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        String solved = library.getString(R.string.GenVolumeCellLabelXPuzzlesSolvedFmt, 1, volume.getPuzzlesCount());
        assertTrue(shows(library.getWindow().getDecorView(), solved));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
