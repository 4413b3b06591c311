package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 2 and 3: the library shows its volumes, counts and filter; the sort screen reorders it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {
    private static final List<String> BUILT_IN =
            Arrays.asList("Vol. 1\nEasy Starters", "Vol. 2\nMedium Starters", "Vol. 3\nHard Starters");

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the launcher and opens the library it starts once the built-in volumes are in. */
    private static GenVolumesListActivity openLibrary() {
        Activity splash = Robolectric.buildActivity(GenSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GenVolumesListActivity.class.getName(), next.getComponent().getClassName());
        GenVolumesListActivity library = Robolectric.buildActivity(GenVolumesListActivity.class, next).setup().get();
        idle();
        return library;
    }

    /** The titles of the rows on screen, top to bottom. */
    private static List<String> rows(Activity library) {
        RecyclerView list = library.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.titleLabel);
            if (title != null) {
                rows.add(title.getText().toString());
            }
        }
        return rows;
    }

    /** The rows' titles in name order (the sort test may have run first in this JVM). */
    private static List<String> sortedRows(Activity library) {
        List<String> rows = rows(library);
        Collections.sort(rows);
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void libraryShowsVolumesCountsAndFilter() {
        GenVolumesListActivity library = openLibrary();

        assertEquals("3 Volumes", text(library, R.id.counterLabel));
        assertEquals(BUILT_IN, sortedRows(library));
        RecyclerView list = library.findViewById(R.id.listview);
        for (int i = 1; i <= 3; i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.titleLabel)).getText().toString();
            GenVolumesManager.Volume volume = null;
            for (GenVolumesManager.Volume v : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
                if (v.getName().equals(title)) {
                    volume = v;
                }
            }
            assertTrue(volume.getPuzzlesCount() > 0);
            assertEquals("0 of " + volume.getPuzzlesCount() + " solved",
                    ((TextView) row.findViewById(R.id.countLabel)).getText().toString());
            // built-in volumes are owned: no price, no download
            assertEquals(View.INVISIBLE, row.findViewById(R.id.priceLabel).getVisibility());
            assertEquals(View.INVISIBLE, row.findViewById(R.id.downloadButton).getVisibility());
        }
        assertEquals("Not Hidden (3)", text(library, R.id.filterUnhiddenButton));
        assertEquals("Hidden (0)", text(library, R.id.filterHiddenButton));
        assertEquals("All (3)", text(library, R.id.filterAllButton));

        library.findViewById(R.id.filterHiddenButton).performClick();
        idle();
        assertEquals(new ArrayList<String>(), rows(library));

        library.findViewById(R.id.filterAllButton).performClick();
        idle();
        assertEquals(BUILT_IN, sortedRows(library));
    }

    @Test
    public void sortScreenReordersLibraryAndKeepsKey() {
        GenVolumesListActivity library = openLibrary();

        library.findViewById(R.id.sortButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(GenVolumesSortActivity.class.getName(), request.intent.getComponent().getClassName());

        // a tap on the background closes the sort screen without a key
        GenVolumesSortActivity sort = Robolectric.buildActivity(GenVolumesSortActivity.class, request.intent).setup().get();
        sort.findViewById(R.id.view).performClick();
        assertTrue(sort.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sort).getResultCode());

        sort = Robolectric.buildActivity(GenVolumesSortActivity.class, request.intent).setup().get();
        sort.findViewById(R.id.sort_za).performClick();
        assertTrue(sort.isFinishing());
        shadowOf(library).receiveResult(request.intent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        idle();

        List<String> reversed = Arrays.asList(BUILT_IN.get(2), BUILT_IN.get(1), BUILT_IN.get(0));
        assertEquals(reversed, rows(library));
        assertEquals("-name", GenVolumesManager.getSharedManager().getFamily().getSortKey());
        ImageButton sortButton = library.findViewById(R.id.sortButton);
        assertEquals(R.drawable.sorticon_za,
                shadowOf(((BitmapDrawable) sortButton.getDrawable()).getBitmap()).getCreatedFromResId());

        // the key is kept: the library opens again in that order
        GenVolumesListActivity again = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
        idle();
        assertEquals(reversed, rows(again));
    }
}
