/*
 * Drives the app under Robolectric from the launcher through the library and a volume's puzzle
 * list into the puzzle screen, with the engine and the other pieces named in the config swapped
 * for shadows. Each test starts from startApp, which runs the splash screen and starts the
 * library; openFromList then opens the first puzzle and keeps the controllers in the fields for
 * later steps. Calls the engine would make go through fromEngine on its own thread. Every UI step
 * is followed by idling the main looper, so posted work has run before the asserts. The static
 * ShadowPuzzleEngine fields are shared state: tests set them, and the shadow records calls into
 * its list.
 */
package com.valvodex.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
@Config(shadows = {ShadowPuzzleEngine.class, ShadowPuzzleEngine.Sudoku.class, ShadowPuzzleEngine.Bitmaps.class,
        ShadowCloseWriteFileObserver.class, ShadowStartActivitiesInstrumentation.class})
public class PuzzleScreenTest {
    // Controller of the library screen made in startApp, kept so tests can pause it when leaving
    // and resume it when coming back.
    private ActivityController<GenVolumesListActivity> library;
    // Puzzle list opened by openFromList; savedProgressReachesTheLists reads its solved counter
    // and rows after the save lands.
    private GenPuzzlesListActivity list;
    // Controller of the puzzle screen; engineCallsIntoJava takes it through pause, stop and
    // destroy to check the teardown.
    private ActivityController<SudPuzzleActivity> puzzle;

    // Advances the main looper's clock by the given time and runs the messages due within it; 0
    // runs only what is due now.
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // Only intents the app itself started are built, and only after checking they name the
        // expected class, so a wrong navigation fails here rather than in a later step.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // The 1500 ms idle lets delayed posts made during setup run before the caller looks at the
        // screen.
        idle(1500);
        return controller;
    }

    /** Runs a call from the engine's own thread, as the engine does, and lets the UI handle it. */
    private static void fromEngine(GenPuzzleActivity puzzle, Runnable call) {
        // The call blocks until it has run on the engine thread; the idle then lets the UI handle
        // whatever that call posted to the main thread.
        puzzle.runOnGLThreadAndWait(call);
        idle(500);
    }

    private static boolean engineGot(String call) {
        // Matches only entries recorded with the GLThread suffix, so a call that reached the
        // engine from any other thread does not count.
        return ShadowPuzzleEngine.calls.contains(call + "@GLThread");
    }

    private static MenuItem item(Activity activity, int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private static void tap(Activity activity, int id) {
        // Goes through onMenuItemSelected with the options panel feature, as a real menu press
        // does, then idles so any dialog or start posted by the handler exists before the asserts.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(activity, id));
        idle(0);
    }

    private static int icon(MenuItem item) {
        // The resource id the icon drawable was made from, which tells the on and off icons of an
        // item apart.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static AlertDialog dialog(String message) {
        // Takes the latest alert dialog and fails unless it is showing with exactly this message,
        // so a dialog that never appeared shows up here as a wrong message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    @Before
    public void startApp() {
        ActivityController<GenSplashActivity> splash = Robolectric.buildActivity(GenSplashActivity.class).setup();
        // The 2000 ms idle lets the splash screen's delayed work run; the library is then built
        // from the intent the splash started.
        idle(2000);
        library = start(GenVolumesListActivity.class, shadowOf(splash.get()).getNextStartedActivity());
    }

    /** Opens the first volume's puzzle list and taps its first puzzle. */
    private SudPuzzleActivity openFromList() {
        String volumeId = GenVolumesManager.getSharedManager().getFamily().getVolumeAtIndex(0).getVolumeId();
        // The library is paused as it would be when left, which lets tests resume it later to see
        // refreshed counts and menus.
        library.pause();
        list = start(GenPuzzlesListActivity.class, new Intent(library.get(), GenPuzzlesListActivity.class)
                .putExtra(GenPuzzlesListFragment.SELECTED_VOLUME_ID, volumeId)).get();
        ListView rows = list.findViewById(R.id.listview);
        // Row positions count header views, so the first puzzle sits after them; with one header
        // it is position 1.
        int first = rows.getHeaderViewsCount();
        // Clicks with the adapter's own view and item id for that position, as a real tap on the
        // row would.
        rows.performItemClick(rows.getAdapter().getView(first, null, rows), first, rows.getItemIdAtPosition(first));
        puzzle = start(SudPuzzleActivity.class, shadowOf(list).getNextStartedActivity());
        return puzzle.get();
    }

    /** Taps a button of the actions screen and hands its result back to the puzzle. */
    private static void action(SudPuzzleActivity puzzle, String key) {
        // The actions screen is started for a result; the test builds it from that intent, presses
        // the button tagged with the key, and requires that the press finishes it.
        tap(puzzle, R.id.barbutton_actions);
        Intent intent = shadowOf(puzzle).getNextStartedActivityForResult().intent;
        GenPuzzleActionsActivity actions = start(GenPuzzleActionsActivity.class, intent).get();
        actions.getWindow().getDecorView().findViewWithTag(key).performClick();
        assertTrue(actions.isFinishing());
        // Hands the actions screen's result code and intent back to the puzzle as the system would
        // on return, then idles for the handling it posts.
        shadowOf(puzzle).receiveResult(intent, shadowOf(actions).getResultCode(), shadowOf(actions).getResultIntent());
        idle(500);
    }

    @Test
    public void opensFromPuzzleListAndNowSolvingAndFinishesWithoutPuzzle() {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        SudPuzzleActivity activity = openFromList();
        String puzzleId = manager.getFamily().getVolumeAtIndex(0).getPuzzleAtIndex(0).getPuzzleId();
        // Opening from the list makes the tapped puzzle the playing one.
        assertEquals(puzzleId, manager.getPlayingPuzzleId());
        // The engine gets the puzzle, and restarts it since it has no save yet.
        fromEngine(activity, () -> { });
        // setPuzzle must be the first recorded call; the prefix stops at the @ so any thread
        // suffix is accepted.
        assertTrue(ShadowPuzzleEngine.calls.get(0).startsWith("setPuzzle " + puzzleId + "@"));
        assertTrue(engineGot("restart"));

        // The back badge shows the number of further volumes and is INVISIBLE rather than GONE
        // when there are none, so it keeps its place in the bar.
        int more = manager.getFamily().getMoreVolumesCount();
        TextView badge = activity.getActionBar().getCustomView().findViewById(R.id.backBadge);
        assertEquals(String.valueOf(more), badge.getText().toString());
        assertEquals(more > 0 ? View.VISIBLE : View.INVISIBLE, badge.getVisibility());

        // The load overlay covers the board until the engine reports the puzzle loaded.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The overlay is the last child of the frame, so it is drawn on top of the board.
        View overlay = frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        fromEngine(activity, () -> GenPuzzleActivity.onNativePuzzleChanged(0));
        assertEquals(View.GONE, overlay.getVisibility());

        // Back in the library, another puzzle selected: "now solving" opens the playing one.
        manager.setCurrentPuzzleId(manager.getFamily().getVolumeAtIndex(0).getPuzzleAtIndex(1).getPuzzleId());
        // Resumed and idled so the library's menu is current before "now solving" is pressed.
        library.resume();
        idle(0);
        shadowOf(library.get()).clickMenuItem(R.id.actionbutton_nowsolving);
        start(SudPuzzleActivity.class, shadowOf(library.get()).getNextStartedActivity());
        // Now solving goes to the playing puzzle, not the selected one, and sets the current id
        // back to it.
        assertEquals(puzzleId, manager.getCurrentPuzzleId());
        assertEquals(puzzleId, manager.getPlayingPuzzleId());

        manager.setCurrentPuzzleId(null);
        // With no current puzzle set, a new puzzle screen finishes itself already in create.
        assertTrue(Robolectric.buildActivity(SudPuzzleActivity.class).create().get().isFinishing());
    }

    @Test
    public void menuAndActionsHandOnToTheEngine() {
        SudPuzzleActivity activity = openFromList();

        // Undo and redo are dimmed while the engine reports none.
        assertFalse(item(activity, R.id.barbutton_undo).isEnabled());
        // The disabled icon is drawn at alpha 130; once the engine reports an undo step the item
        // is enabled at 255.
        assertEquals(130, item(activity, R.id.barbutton_undo).getIcon().getAlpha());
        ShadowPuzzleEngine.hasUndo = true;
        fromEngine(activity, () -> GenPuzzleActivity.onNativePuzzleChanged(1));
        assertTrue(item(activity, R.id.barbutton_undo).isEnabled());
        assertEquals(255, item(activity, R.id.barbutton_undo).getIcon().getAlpha());
        assertFalse(item(activity, R.id.barbutton_redo).isEnabled());
        tap(activity, R.id.barbutton_undo);
        // An empty call on the engine thread waits until the work the tap sent there has run, so
        // the recorded calls are complete.
        fromEngine(activity, () -> { });
        assertTrue(engineGot("undo"));

        // Auto pencil marks: on at once; off asks to keep or delete the marks, or cancel.
        tap(activity, R.id.barbutton_auto_pencilmarks);
        assertEquals(R.drawable.barbutton_auto_pencilmarks_on, icon(item(activity, R.id.barbutton_auto_pencilmarks)));
        tap(activity, R.id.barbutton_auto_pencilmarks);
        // After the positive answer the icon is back to off, and the engine has both the
        // turning-on call and the clearing call.
        click(dialog(activity.getString(R.string.GenKeepPencilmarksWarningAlertMessage)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.barbutton_auto_pencilmarks, icon(item(activity, R.id.barbutton_auto_pencilmarks)));
        fromEngine(activity, () -> { });
        assertTrue(engineGot("autofillMarks"));
        assertTrue(engineGot("clearKeepMarks"));

        // Solve and restart ask first: solve goes on to the engine, a cancelled restart does not.
        action(activity, "solve");
        click(dialog(activity.getString(R.string.GenSolvePuzzleWarningAlertMessage)), DialogInterface.BUTTON_POSITIVE);
        fromEngine(activity, () -> { });
        assertTrue(engineGot("solve"));
        // The list is cleared so that an empty list after the cancelled restart shows that nothing
        // at all reached the engine.
        ShadowPuzzleEngine.calls.clear();
        action(activity, "restart");
        click(dialog(activity.getString(R.string.GenRestartPuzzleWarningAlertMessage)), DialogInterface.BUTTON_NEGATIVE);
        fromEngine(activity, () -> { });
        assertTrue(ShadowPuzzleEngine.calls.isEmpty());

        // Check shows the errors the engine counts and lets it show them.
        ShadowPuzzleEngine.errors = 2;
        action(activity, "check");
        // The check's dialog appears only after a round trip through the engine, hence the engine
        // call before reading it.
        fromEngine(activity, () -> { });
        // The error count the shadow reports, 2, is formatted into the check message.
        click(dialog(String.format(activity.getString(R.string.AllCheckPuzzleAlertMessage), 2)), DialogInterface.BUTTON_POSITIVE);
        fromEngine(activity, () -> { });
        assertTrue(engineGot("showErrors"));

        // Info shows variant, size, id and difficulty, and copies them.
        GenVolumesManager.Puzzle current = GenVolumesManager.getSharedManager().getCurrentPuzzle();
        // The dialog text has to match this string exactly, line breaks included; the positive
        // button then puts the same text on the clipboard.
        String info = "Variant: Sum Sudoku (Sum Sudoku)\nSize: " + current.getSize() + "\nID: " + current.getPuzzleId()
                + "\nDifficulty: " + current.getDifficulty() + "\nTitle: " + current.getName();
        action(activity, "info");
        click(dialog(info), DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(info, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Settings and help open their screens; settings changed tell the engine.
        action(activity, "settings");
        // Settings are started for a result; handing back RESULT_OK is what makes the engine get
        // settingsChanged.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SudSettingsActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        fromEngine(activity, () -> { });
        assertTrue(engineGot("settingsChanged"));
        action(activity, "help");
        // Help is started without asking for a result.
        assertEquals(SudHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void engineCallsIntoJava() {
        SudPuzzleActivity activity = openFromList();
        // The orientation reads 0 while the puzzle screen is alive; after its destroy it reads -1.
        assertEquals(0, GenPuzzleActivity.getNativeDeviceOrientation());

        // The user's move solved it: congratulations with the time, and the menu dimmed.
        ShadowPuzzleEngine.solved = true;
        // 3725 s is 1 h, 2 min and 5 s, which the message shows as 01:02:05.
        ShadowPuzzleEngine.playTime = 3725;
        fromEngine(activity, () -> GenPuzzleActivity.onNativePuzzleChanged(1));
        AlertDialog congratulations = dialog("Congratulations! You solved the puzzle in 01:02:05.");
        assertEquals(GenVolumesManager.getSharedManager().getCurrentPuzzle().getName(),
                shadowOf(congratulations).getTitle().toString());
        // While solved, the auto pencil marks item stays disabled until a restart from the engine
        // enables it again.
        assertFalse(item(activity, R.id.barbutton_auto_pencilmarks).isEnabled());
        click(congratulations, DialogInterface.BUTTON_POSITIVE);

        // The cursor tip and the zero-combination report each call in from the engine thread and
        // end in an alert with their message.
        fromEngine(activity, GenPuzzleActivity::onNativeAlertCursorTip);
        dialog(activity.getString(R.string.GenCursorTipAlertMessage));
        fromEngine(activity, SudPuzzleActivity::onNativePuzzleShowZeroCombination);
        dialog(activity.getString(R.string.KakWrongNumberInBlockErrorAlertMessage));

        // A restart by the engine brings the menu back; a toolbar refresh shows its auto pencil marks.
        ShadowPuzzleEngine.solved = false;
        fromEngine(activity, () -> GenPuzzleActivity.onNativePuzzleChanged(3));
        assertTrue(item(activity, R.id.barbutton_auto_pencilmarks).isEnabled());
        ShadowPuzzleEngine.autoFill = true;
        fromEngine(activity, SudPuzzleActivity::onNativeRefreshToolbar);
        assertEquals(R.drawable.barbutton_auto_pencilmarks_on, icon(item(activity, R.id.barbutton_auto_pencilmarks)));

        // The engine's shapes come as w x h ARGB pixels: a filled circle is opaque in its middle
        // and clear in its corner.
        GenNativeBitmap.createCircleBitmapFillStroke(8, 20, 20, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        byte[] circle = ShadowPuzzleEngine.bitmap;
        // 20 * 20 pixels at 4 bytes each is 1600 bytes.
        assertEquals(20 * 20 * 4, circle.length);
        // Byte 3 of each 4-byte pixel is the one tested: the middle pixel (10,10) starts at
        // (10*20+10)*4 = 840, so byte 843 must be 255, and the first pixel's byte 3 must be 0.
        assertEquals((byte) 255, circle[(10 * 20 + 10) * 4 + 3]);
        assertEquals(0, circle[3]);
        GenNativeBitmap.createStarBitmapFillStroke(10, 12, 1, 0, 0, 1);
        // 10 * 12 * 4 is 480 bytes.
        assertEquals(10 * 12 * 4, ShadowPuzzleEngine.bitmap.length);

        puzzle.pause().stop().destroy();
        assertEquals(-1, GenPuzzleActivity.getNativeDeviceOrientation());
    }

    @Test
    public void savedProgressReachesTheLists() throws Exception {
        openFromList();
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        GenVolumesManager.Volume volume = manager.getPlayingVolume();
        GenVolumesManager.Puzzle playing = manager.getPlayingPuzzle();
        // Before the engine writes anything, the playing puzzle has no save.
        assertFalse(playing.getIsSaved());

        // The engine writes the solved puzzle's save into the folder it asks the app for.
        String caf = playing.getCaf();
        // The solution is the text between the source tags; 8 is the length of "<source>".
        String solution = caf.substring(caf.indexOf("<source>") + 8, caf.indexOf("</source>"));
        // The save goes into the folder the manager gives for the puzzle, under the name save.xml.
        File save = new File(manager.getPuzzlePersistPath(playing.getPuzzleId()), "save.xml");
        try (FileWriter out = new FileWriter(save)) {
            out.write("<save><header><time total=\"65\"/><flags solved=\"true\"/></header>"
                    + "<data><source>" + solution + "</source></data></save>");
        }
        // The save is noticed outside the main looper, so the loop sleeps in real time, up to 100
        // × 50 ms = 5 s, and runs posted main-thread work each turn until the puzzle reads solved.
        for (int i = 0; i < 100 && !playing.getIsSolved(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(playing.getIsSolved());
        // The 65 s total comes from the save header; a solved puzzle has full progress and counts
        // once toward its volume.
        assertEquals(65, playing.getTime());
        assertEquals(1.0f, playing.getProgress(), 0);
        assertEquals(1, volume.getCompleted());

        // The puzzle list shows it solved, with its time and thumbnail; the library counts it.
        assertEquals("1", ((TextView) list.findViewById(R.id.solvedCounterLabel)).getText().toString());
        ListView rows = list.findViewById(R.id.listview);
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        // 65 s is shown as 00:01:05.
        assertEquals("00:01:05", ((TextView) row.findViewById(R.id.timeLabel)).getText().toString());
        ImageView thumbnail = row.findViewById(R.id.thumbnailImage);
        // The row shows the puzzle's own small thumbnail object, not a copy drawn again.
        assertSame(playing.getSmallThumbnail(), ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        library.resume();
        idle(0);
        // The label is formatted with 1 solved out of the volume's puzzle count and searched for
        // anywhere in the library window.
        String solved = library.get().getString(R.string.GenVolumeCellLabelXPuzzlesSolvedFmt, 1, volume.getPuzzlesCount());
        assertTrue(shows(library.get().getWindow().getDecorView(), solved));
    }

    // Depth-first search of the view tree for a TextView whose text equals the string exactly;
    // true at the first match.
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
