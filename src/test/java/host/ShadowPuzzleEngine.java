package host;

import com.valvodex.generic.GenNativeBitmap;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.sudoku.SudPuzzleActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test stand-in for the answers of the native puzzle engine ("game", not rebuilt): under
 * robolectric.properties its natives are inert, so a test that needs the engine to report undo,
 * a solved puzzle, its play time, errors or auto pencil marks sets them here, and reads the calls
 * the app handed to the engine (and the thread they ran on) in {@link #calls}.
 */
@Implements(GenPuzzleActivity.class)
public class ShadowPuzzleEngine extends ShadowActivity {
    public static volatile boolean solved, hasUndo, hasRedo, autoFill;
    public static volatile long playTime;
    public static volatile int errors;
    public static volatile byte[] bitmap;
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Resetter
    public static void resetEngine() {
        solved = hasUndo = hasRedo = autoFill = false;
        playTime = 0;
        errors = 0;
        bitmap = null;
        calls.clear();
    }

    private static void call(String name) {
        calls.add(name + "@" + Thread.currentThread().getName());
    }

    @Implementation protected static void nativeSetPuzzle(String puzzleId) { call("setPuzzle " + puzzleId); }
    @Implementation protected static boolean nativeIsSolved() { return solved; }
    @Implementation protected static boolean nativeHasUndo() { return hasUndo; }
    @Implementation protected static boolean nativeHasRedo() { return hasRedo; }
    @Implementation protected static long nativeGetPlayTime() { return playTime; }
    @Implementation protected static int nativeGetErrorsCount() { return errors; }
    @Implementation protected static void nativeUndo() { call("undo"); }
    @Implementation protected static void nativeRedo() { call("redo"); }
    @Implementation protected static void nativeRestart() { call("restart"); }
    @Implementation protected static void nativeSolve() { call("solve"); }
    @Implementation protected static void nativeShowErrors() { call("showErrors"); }
    @Implementation protected static void nativeSettingsChanged() { call("settingsChanged"); }

    @Implements(SudPuzzleActivity.class)
    public static class Sudoku extends ShadowPuzzleEngine {
        @Implementation protected static boolean nativeGetIsAutoFillOn() { return autoFill; }
        @Implementation protected static void nativeAutofillMarks() { autoFill = true; call("autofillMarks"); }
        @Implementation protected static void nativeClearMarks() { autoFill = false; call("clearMarks"); }
        @Implementation protected static void nativeClearKeepMarks() { autoFill = false; call("clearKeepMarks"); }
    }

    @Implements(GenNativeBitmap.class)
    public static class Bitmaps {
        @Implementation protected static void nativeInitBitmapDC(int width, int height, byte[] data) { bitmap = data; }
    }
}
