/*
 * Starts the app as on its first run, through the splash screen, and checks that the launcher
 * opens the library with its welcome dialog. Further tests check that the built-in volumes are
 * installed once and kept as stored on a second start, and that the application's progress and
 * thumbnail helpers work on the first puzzle of the first volume. The shared manager's static
 * field is cleared before each test, so no volumes or edits from an earlier test show up.
 */
package com.valvodex.sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.valvodex.generic.GenSplashActivity;
import com.valvodex.generic.GenVolumesListActivity;
import com.valvodex.generic.GenVolumesManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 1's install of the built-in volumes, and a puzzle's progress and thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SudokuApplicationTest {

    /** Each test is a fresh install: the manager of an earlier test in this JVM holds its library. */
    @Before
    public void freshManager() {
        ReflectionHelpers.setStaticField(GenVolumesManager.class, "sharedManager", null);
    }

    private static SudokuApplication app() {
        // The application object Robolectric built for the test, cast to this app's class to reach
        // its helpers.
        return (SudokuApplication) RuntimeEnvironment.getApplication();
    }

    /** The first start as the app runs it: the launcher's resume posts appInitialize 500 ms later. */
    private static GenVolumesManager.Family firstStart() {
        Robolectric.buildActivity(GenSplashActivity.class).setup();
        // 600 ms covers the 500 ms delay before the install runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return GenVolumesManager.getSharedManager().getFamily();
    }

    /** The first puzzle of Vol. 1 as the volume parser stored it. */
    private static String firstCaf() {
        // The description text the manager stores for that puzzle.
        return firstStart().getVolumeWithId("com.valvodex.sumsudoku.vol.1").getPuzzles().get(0).getCaf();
    }

    private static List<Integer> source(String caf) {
        List<Integer> values = new ArrayList<>();
        // Reads the comma list between the source tags (8 is the length of "<source>"); givens are
        // the negative values.
        for (String value : caf.substring(caf.indexOf("<source>") + 8, caf.indexOf("</source>")).split(",")) {
            values.add(Integer.parseInt(value));
        }
        return values;
    }

    private static String save(boolean solved, List<Integer> values) {
        // With no values the save holds <empty/>; otherwise the list's text such as "[1, 2]" loses
        // its brackets and spaces to become "1,2".
        String data = values == null ? "<empty/>" : "<source>" + values.toString().replaceAll("[\\[\\] ]", "") + "</source>";
        // Every save made here has a total time of 30.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><save><header><time total=\"30\"/><flags solved=\""
                + solved + "\"/></header><data>" + data + "</data></save>";
    }

    @Test
    public void theLauncherOpensTheLibraryAndTheWelcomeDialog() {
        ActivityController<GenSplashActivity> splash = Robolectric.buildActivity(GenSplashActivity.class).setup();
        // 1100 ms lets the splash screen finish and start the library.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(splash.get().isFinishing());
        // The library is started through the application, so its intent is read from the
        // application's shadow.
        Intent library = shadowOf(app()).getNextStartedActivity();
        assertEquals(GenVolumesListActivity.class.getName(), library.getComponent().getClassName());

        Robolectric.buildActivity(GenVolumesListActivity.class, library).setup();
        // The welcome dialog shows up only after the library screen's delayed work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals("Welcome to Sum Sudoku", shadowOf(welcome).getTitle().toString());
    }

    @Test
    public void firstStartInstallsTheThreeVolumesAndASecondStartKeepsThem() throws Exception {
        GenVolumesManager.Family family = firstStart();
        String[] names = {"Vol. 1\nEasy Starters", "Vol. 2\nMedium Starters", "Vol. 3\nHard Starters"};
        // Vol. 1 and 2 hold 4 puzzles each and Vol. 3 holds 3.
        int[] puzzles = {4, 4, 3};
        for (int i = 0; i < 3; i++) {
            GenVolumesManager.Volume volume = family.getVolumeWithId("com.valvodex.sumsudoku.vol." + (i + 1));
            assertTrue(volume.getIsPurchased());
            assertEquals(names[i], volume.getName());
            assertEquals(puzzles[i], volume.getPuzzles().size());
            GenVolumesManager.Puzzle puzzle = volume.getPuzzles().get(0);
            assertEquals("6", puzzle.getVariant());
            assertEquals("9x9", puzzle.getSize());
        }
        assertEquals(3, family.getVolumes().size());
        // the current volume the library needs
        assertEquals("com.valvodex.sumsudoku.vol.1", GenVolumesManager.getSharedManager().getCurrentVolumeId());

        // a second start reads the stored library and keeps each volume as it is
        family.getVolumeWithId("com.valvodex.sumsudoku.vol.2").setName("Renamed");
        ReflectionHelpers.setStaticField(GenVolumesManager.class, "sharedManager", null);
        app().builtinVolumes();
        family = GenVolumesManager.getSharedManager().getFamily();
        assertEquals(3, family.getVolumes().size());
        assertEquals("Renamed", family.getVolumeWithId("com.valvodex.sumsudoku.vol.2").getName());
        assertEquals(4, family.getVolumeWithId("com.valvodex.sumsudoku.vol.1").getPuzzles().size());
    }

    @Test
    public void progressCountsSolvedCellsOverCellsToFill() {
        String caf = firstCaf();
        List<Integer> solution = source(caf);
        // givens (negative) stay, every second other cell gets its value, one empty cell a wrong one
        List<Integer> current = new ArrayList<>();
        int toFill = 0, filled = 0;
        for (int value : solution) {
            if (value < 0) {
                current.add(value);
            } else if (++toFill % 2 == 0) {
                current.add(value);
                filled++;
            } else {
                current.add(0);
            }
        }
        int wrong = current.indexOf(0);
        // value % 9 + 1 always differs from a value of 1 to 9 (9 becomes 1, 4 becomes 5), so the
        // wrong value adds no progress.
        current.set(wrong, solution.get(wrong) % 9 + 1);

        assertEquals((float) filled / toFill, app().calculatePuzzleProgress(caf, save(false, current)), 1e-6);
        // A solved flag gives full progress even with no values, and a truncated save gives 0.
        assertEquals(1.0f, app().calculatePuzzleProgress(caf, save(true, null)), 0);
        assertEquals(0.0f, app().calculatePuzzleProgress(caf, "<save><header>"), 0);
    }

    @Test
    public void thumbnailsShowTheBoard() {
        String caf = firstCaf();
        // A description that does not parse gives two null thumbnails instead of throwing.
        assertArrayEquals(new Bitmap[]{null, null}, app().generatePuzzleThumbnails("<broken", save(false, null)));

        Bitmap[] thumbnails = app().generatePuzzleThumbnails(caf, save(true, null));
        float density = app().getResources().getDisplayMetrics().density;
        // The small thumbnail is 44 dp square and the large one 88 dp wide, turned into pixels and
        // truncated to int.
        assertEquals((int) (44 * density), thumbnails[0].getWidth());
        assertEquals((int) (44 * density), thumbnails[0].getHeight());
        Bitmap large = thumbnails[1];
        assertEquals((int) (88 * density), large.getWidth());

        // the solved board on white: cage lines in their colour, dark digits and box borders
        int cage = 0, dark = 0;
        // Counts pixels that exactly match the cage colour, and pixels whose red part is below
        // 0x80 as dark; both must appear, and the corner pixel must be plain white.
        for (int x = 0; x < large.getWidth(); x++) {
            for (int y = 0; y < large.getHeight(); y++) {
                int pixel = large.getPixel(x, y);
                cage += pixel == Color.rgb(192, 180, 162) ? 1 : 0;
                dark += Color.red(pixel) < 0x80 ? 1 : 0;
            }
        }
        assertTrue(cage > 0 && dark > 0);
        assertEquals(Color.WHITE, large.getPixel(0, 0));
    }
}
