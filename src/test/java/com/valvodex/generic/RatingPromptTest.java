/*
 * Drives the rating prompt through its launch and significant-event counters and an on-screen
 * puzzle list, checking when the prompt appears and what each of its three buttons does
 * afterwards. The counters are bumped directly, then the puzzle list is shown or brought back to
 * the front so the activity runs its prompt check. The main looper is then idled so any dialog the
 * activity posts is actually shown. prompt() and answer() read and press the latest alert dialog,
 * so each check depends on the screen step just before it.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 17: the rating prompt over the puzzle list after enough launches and solved puzzles. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private GenericApplication app;
    private ActivityController<GenPuzzlesListActivity> puzzles;

    @Before
    public void setUp() throws Exception {
        app = (GenericApplication) RuntimeEnvironment.getApplication();
        // The volumes manager outlives a test: let it read this test's files dir
        ReflectionHelpers.setStaticField(GenVolumesManager.class, "sharedManager", null);
        // Runs after the manager reset so the built-in volumes go into the fresh manager;
        // showPuzzles later reads volume 0 from it.
        app.builtinVolumes();
    }

    /**
     * Adds to whatever the counters already hold; the first test shows that launches at their
     * threshold are not enough while solved puzzles are one short.
     */
    private static void use(int launches, int solvedPuzzles) {
        for (int i = 0; i < launches; i++) Appirater.appLaunched(false);
        for (int i = 0; i < solvedPuzzles; i++) Appirater.userDidSignificantEvent(false);
    }

    /** Opens the puzzle list the first time, brings it back to the front after that. */
    private void showPuzzles() {
        if (puzzles == null) {
            String volumeId = GenVolumesManager.getSharedManager().getFamily().getVolumeAtIndex(0).getVolumeId();
            Intent intent = new Intent(app, GenPuzzlesListActivity.class).putExtra("selectedVolumeId", volumeId);
            puzzles = Robolectric.buildActivity(GenPuzzlesListActivity.class, intent).setup();
        } else {
            // Cycling the existing activity back to the front runs its resume path without
            // stacking a second screen, which lets the test show that a prompt already up is not
            // shown twice.
            puzzles.pause().stop().restart().start().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest dialog is still reported after it is dismissed, so only one that is still showing
     * counts as the prompt.
     */
    private static AlertDialog prompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Idling after the click lets work the button posts to the main looper finish before the test
     * asserts.
     */
    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptShowsOnceWhenDueAndNoThanksStopsIt() {
        // The app's start counted one launch.
        use(Appirater.USES_UNTIL_PROMPT - 1, Appirater.SIG_EVENTS_UNTIL_PROMPT - 1);
        showPuzzles();
        // With the one launch from start-up, launches reach their threshold but solved puzzles are
        // one short, so no prompt yet.
        assertNull(prompt());

        use(0, 1);
        showPuzzles();
        AlertDialog dialog = prompt();
        assertNotNull(dialog);
        assertEquals("Rate Sum Sudoku", shadowOf(dialog).getTitle().toString());
        showPuzzles();
        // Bringing the list back while the prompt is up must not open a second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        answer(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // After no thanks, even a full new round of launches and events brings no prompt.
        use(Appirater.USES_UNTIL_PROMPT, Appirater.SIG_EVENTS_UNTIL_PROMPT);
        showPuzzles();
        assertNull(prompt());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void remindLaterWaitsForAsManyUsesAgainAndRateOpensTheStorePage() {
        use(Appirater.USES_UNTIL_PROMPT, Appirater.SIG_EVENTS_UNTIL_PROMPT);
        showPuzzles();
        // Remind later closes the prompt, and a return to the list alone does not reopen it.
        answer(prompt(), DialogInterface.BUTTON_NEUTRAL);
        showPuzzles();
        assertNull(prompt());

        // A fresh round one event short stays quiet, and the single event that completes it brings
        // the prompt back.
        use(Appirater.USES_UNTIL_PROMPT, Appirater.SIG_EVENTS_UNTIL_PROMPT - 1);
        showPuzzles();
        assertNull(prompt());
        use(0, 1);
        showPuzzles();
        answer(prompt(), DialogInterface.BUTTON_POSITIVE);
        // Rate starts a view intent on the store page for this app's package.
        Intent store = shadowOf(puzzles.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // Once rated, another full round brings no prompt.
        use(Appirater.USES_UNTIL_PROMPT, Appirater.SIG_EVENTS_UNTIL_PROMPT);
        showPuzzles();
        assertNull(prompt());
    }
}
