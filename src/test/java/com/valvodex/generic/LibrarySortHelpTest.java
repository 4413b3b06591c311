/*
 * Robolectric tests covering the library, the sort screen and help. openLibrary starts from the
 * splash screen, lets its delay pass, and opens the library with the intent the splash started.
 * rows reads the titles of the list children currently laid out. The sort key persists in one JVM,
 * so tests that can run after the sort test compare sorted titles.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvodex.sudoku.BuildConfig;
import com.valvodex.sudoku.SudHelpActivity;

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

/**
 * Jobs 2, 3 and 13: the library shows its volumes, counts and filter; the sort screen reorders it;
 * help shows the how-to and rules pages, and its "more" items send their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrarySortHelpTest {
    /**
     * The built-in volumes' row titles, each a name and a subtitle on a second line, in name
     * order.
     */
    private static final List<String> BUILT_IN =
            Arrays.asList("Vol. 1\nEasy Starters", "Vol. 2\nMedium Starters", "Vol. 3\nHard Starters");

    private static void idle() {
        // Also moves the clock 100 ms, so work posted with short delays runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the launcher and opens the library it starts once the built-in volumes are in. */
    private static GenVolumesListActivity openLibrary() {
        Activity splash = Robolectric.buildActivity(GenSplashActivity.class).setup().get();
        // 1.5 seconds lets the splash's delayed start of the library happen.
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
        // Only children currently laid out are read; children without a titleLabel, such as child
        // 0, are skipped.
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
        // The list is a new one from rows, so sorting it in place changes nothing on screen.
        Collections.sort(rows);
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void libraryShowsVolumesCountsAndFilter() {
        GenVolumesListActivity library = openLibrary();

        assertEquals("3 Volumes", text(library, R.id.counterLabel));
        assertEquals(BUILT_IN, sortedRows(library));
        RecyclerView list = library.findViewById(R.id.listview);
        // Children 1 to 3 are the volume rows; child 0 is not a volume row.
        for (int i = 1; i <= 3; i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.titleLabel)).getText().toString();
            GenVolumesManager.Volume volume = null;
            // The row is matched to its volume by name, because the row order depends on the sort
            // key.
            for (GenVolumesManager.Volume v : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
                if (v.getName().equals(title)) {
                    volume = v;
                }
            }
            assertTrue(volume.getPuzzlesCount() > 0);
            // Nothing is solved yet, so each count reads 0 of the volume's puzzle count.
            assertEquals("0 of " + volume.getPuzzlesCount() + " solved",
                    ((TextView) row.findViewById(R.id.countLabel)).getText().toString());
            // built-in volumes are owned: no price, no download
            assertEquals(View.INVISIBLE, row.findViewById(R.id.priceLabel).getVisibility());
            assertEquals(View.INVISIBLE, row.findViewById(R.id.downloadButton).getVisibility());
        }
        // The three filter buttons show their counts, with all three volumes not hidden.
        assertEquals("Not Hidden (3)", text(library, R.id.filterUnhiddenButton));
        assertEquals("Hidden (0)", text(library, R.id.filterHiddenButton));
        assertEquals("All (3)", text(library, R.id.filterAllButton));

        library.findViewById(R.id.filterHiddenButton).performClick();
        idle();
        // With no hidden volumes, the hidden filter leaves no rows.
        assertEquals(new ArrayList<String>(), rows(library));

        library.findViewById(R.id.filterAllButton).performClick();
        idle();
        assertEquals(BUILT_IN, sortedRows(library));
    }

    @Test
    public void sortScreenReordersLibraryAndKeepsKey() {
        GenVolumesListActivity library = openLibrary();

        library.findViewById(R.id.sortButton).performClick();
        // The sort button starts the sort screen for a result.
        ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(GenVolumesSortActivity.class.getName(), request.intent.getComponent().getClassName());

        // a tap on the background closes the sort screen without a key
        GenVolumesSortActivity sort = Robolectric.buildActivity(GenVolumesSortActivity.class, request.intent).setup().get();
        // The background view's click finishes the screen with RESULT_CANCELED.
        sort.findViewById(R.id.view).performClick();
        assertTrue(sort.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sort).getResultCode());

        sort = Robolectric.buildActivity(GenVolumesSortActivity.class, request.intent).setup().get();
        sort.findViewById(R.id.sort_za).performClick();
        assertTrue(sort.isFinishing());
        // The sort screen's result goes back to the library as the system would deliver it.
        shadowOf(library).receiveResult(request.intent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        idle();

        List<String> reversed = Arrays.asList(BUILT_IN.get(2), BUILT_IN.get(1), BUILT_IN.get(0));
        assertEquals(reversed, rows(library));
        // Z to A is stored as "-name", with the minus marking descending order.
        assertEquals("-name", GenVolumesManager.getSharedManager().getFamily().getSortKey());
        ImageButton sortButton = library.findViewById(R.id.sortButton);
        // The sort button's image comes from the sorticon_za resource, found through the bitmap it
        // was created from.
        assertEquals(R.drawable.sorticon_za,
                shadowOf(((BitmapDrawable) sortButton.getDrawable()).getBitmap()).getCreatedFromResId());

        // the key is kept: the library opens again in that order
        GenVolumesListActivity again = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
        // The new library reads the kept key, so its rows are reversed without any sort action.
        idle();
        assertEquals(reversed, rows(again));
    }

    @Test
    public void helpShowsPagesAndMoreItemsSendTheirIntents() throws Exception {
        GenVolumesListActivity library = openLibrary();
        library.findViewById(R.id.helpButton).performClick();
        Intent open = shadowOf(library).getNextStartedActivity();
        assertEquals(SudHelpActivity.class.getName(), open.getComponent().getClassName());
        SudHelpActivity help = Robolectric.buildActivity(SudHelpActivity.class, open).setup().get();
        WebView page = help.findViewById(R.id.helpWebView);
        // Help opens on the how-to page; opening and closing the asset fails the test if the file
        // is missing.
        assertEquals("file:///android_asset/help/html/howto.html", shadowOf(page).getLastLoadedUrl());
        help.getAssets().open("help/html/howto.html").close();

        Button rules = help.findViewById(R.id.techniquesButton);
        assertEquals("Rules", rules.getText().toString());
        rules.performClick();
        assertEquals("file:///android_asset/help/html/rules.html", shadowOf(page).getLastLoadedUrl());
        help.getAssets().open("help/html/rules.html").close();
        // The rules button is disabled while its page shows.
        assertFalse(rules.isEnabled());

        help.findViewById(R.id.moreButton).performClick();
        ListView more = help.findViewById(R.id.helpMoreListView);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(6, more.getAdapter().getCount());
        assertEquals("Share This App", text(more.getAdapter().getView(0, null, more), R.id.moreHelpItemTextView));
        assertEquals("Visit Our Website", text(more.getAdapter().getView(4, null, more), R.id.moreHelpItemTextView));
        View copyright = more.getAdapter().getView(5, null, more);
        assertEquals("Sum Sudoku for Android", text(copyright, R.id.helpMoreNameTextView));
        assertTrue(text(copyright, R.id.helpMoreVersionTextView).startsWith("Version " + BuildConfig.VERSION_NAME));

        // Items are clicked with a null view and an id equal to their position.
        more.performItemClick(null, 0, 0);
        Intent share = shadowOf(help).getNextStartedActivity();
        // Share wraps a plain-text send intent in a chooser; the text carries the store link with
        // the package id.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + help.getPackageName()));

        more.performItemClick(null, 1, 1);
        // Feedback is a mail intent inside a chooser, with the recipient from a string resource.
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(help.getString(R.string.GenHelpMoreFeedbackEmailRecipient),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        more.performItemClick(null, 2, 2);
        // Item 2 opens the market details page for this package.
        assertEquals(Uri.parse("market://details?id=" + help.getPackageName()),
                shadowOf(help).getNextStartedActivity().getData());
        more.performItemClick(null, 3, 3);
        // Item 3 opens a URI whose host is "search".
        assertEquals("search", shadowOf(help).getNextStartedActivity().getData().getHost());
        more.performItemClick(null, 4, 4);
        // Item 4, the website, starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
    }
}
