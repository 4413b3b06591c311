/*
 * Opens the settings screen, flips two toggles, presses Done and checks the stored values, both in
 * the preferences and in a new settings screen; it also checks that the backup and restore rows
 * start their screens. Rows are found by their header text among the children the list has laid
 * out, so a row off screen is found only after scrolling, as the backup test does.
 */
package com.valvodex.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenSettingsBackupActivity;
import com.valvodex.generic.GenSettingsRestoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 12: settings toggles are kept in the engine's preferences; backup and restore entries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SudSettingsActivity open() {
        // Setup plus an idle of the main looper, so the list has laid out its rows before they are
        // searched.
        SudSettingsActivity activity = Robolectric.buildActivity(SudSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The list's row whose header shows the given string. */
    private static View row(Activity activity, int nameId) {
        // Looks only at the child views the list has created, which are the rows in view, and
        // compares each header with the string for the given id.
        ListView list = activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView header = child.findViewById(R.id.headerLabel);
            if (header != null && header.getText().toString().equals(activity.getString(nameId))) {
                return child;
            }
        }
        // No match fails the test with the header text that was looked for.
        throw new AssertionError("no row " + activity.getString(nameId));
    }

    private static CompoundButton toggle(Activity activity, int nameId) {
        return row(activity, nameId).findViewById(R.id.enabledSwitch);
    }

    @Test
    public void togglesAreKeptAfterDone() {
        SudSettingsActivity activity = open();
        CompoundButton visual = toggle(activity, R.string.SudSettingsNameVisualEnhancements);
        CompoundButton conflicts = toggle(activity, R.string.AllSettingsNameShowConflicts);
        // Defaults: visual enhancements on, show conflicts off.
        assertTrue(visual.isChecked());
        assertFalse(conflicts.isChecked());

        visual.performClick();
        conflicts.performClick();
        // Done finishes the screen with RESULT_OK; the toggles are only checked as stored after
        // it.
        shadowOf(activity).clickMenuItem(R.id.button_done);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SharedPreferences prefs = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // The visual enhancements toggle is kept as a boolean in the preferences file; the show
        // conflicts one is read back through getShowErrors.
        assertFalse(prefs.getBoolean("Settings-VisualEnhancements", true));
        assertTrue(GenSettingsActivity.getShowErrors());

        // A new settings screen shows the stored values, while show time keeps its default of on.
        SudSettingsActivity again = open();
        assertFalse(toggle(again, R.string.SudSettingsNameVisualEnhancements).isChecked());
        assertTrue(toggle(again, R.string.AllSettingsNameShowConflicts).isChecked());
        assertTrue(toggle(again, R.string.AllSettingsNameShowTime).isChecked());
    }

    @Test
    public void backupAndRestoreEntriesOpenTheirScreens() {
        SudSettingsActivity activity = open();
        // The entries close the list: scrolls them into view.
        ListView list = activity.findViewById(R.id.listview);
        // Selecting the last row scrolls the list so the final rows are created, and the idle lets
        // that layout run.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();

        row(activity, R.string.AllSettingsNameBackup).performClick();
        assertEquals(GenSettingsBackupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        row(activity, R.string.AllSettingsNameRestore).performClick();
        assertEquals(GenSettingsRestoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
