/*
 * Runs the weekly bonus flow. The badge shows in the library's action bar. The mobile news page is
 * fetched once the configuration holds its URL and a connectivity broadcast arrives. The bonus
 * list opens with an expired header. A refresh then downloads the bonus volume and fills its
 * header counter, its per-puzzle counters and their expiry bars, and hides the badge. Setting the
 * volume's update date to the epoch makes the next refresh warn and then replace the volume. The
 * tall screen qualifier is where the test expects at least four bonus rows to be laid out at once.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenPuzzlesListActivity;
import com.valvodex.generic.GenVolumesListActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.R;

import java.io.File;
import java.util.Date;
import java.util.List;

import host.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the weekly bonus badge, the bonus list with its expiry counters and bars, download, replace. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class WeeklyBonusTest {

    @Test
    public void bonusDownloadsWithCountersAndReplaces() throws Exception {
        StandIns.start(RuntimeEnvironment.getApplication());
        GenVolumesListActivity library = AppRun.startLibrary();
        // The badge sits in the action bar's custom view. The same View is checked again after the
        // download, when it must be invisible.
        View actionBar = library.getActionBar().getCustomView();
        View badge = actionBar.findViewById(R.id.weeklyBonusBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // the mobile news comes in once the configuration names it and the network comes back
        AppRun.idleUntil("configuration", () -> library.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("Mobile News Resources URL", "").length() > 0);
        library.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        File news = new File(library.getFilesDir(), "mobilenews/news.html");
        AppRun.idleUntil("mobile news", () -> news.isFile());

        AppRun.tap(actionBar, "Weekly Bonus");
        // AppRun.startNext picks up the GenPuzzlesListActivity that the tap on "Weekly Bonus"
        // started.
        GenPuzzlesListActivity bonus = AppRun.startNext(GenPuzzlesListActivity.class);
        TextView counter = bonus.findViewById(R.id.counterLabel);
        // Before any download, the header counter shows the expired text.
        assertEquals(bonus.getString(R.string.GenBonusVolumeHeaderCounterExpired), counter.getText().toString());

        bonus.findViewById(R.id.refreshButton).performClick();
        ListView list = bonus.findViewById(R.id.listview);
        // Both conditions must hold: the wait dialog has closed and at least four rows exist.
        // Without both, the counters read below may still be the old ones.
        AppRun.idleUntil("bonus download", () -> !bonus.isShowingWaitDialog() && list.getChildCount() >= 4);
        // After the download, the header shows 4 days. The puzzle counters cover each unit form:
        // 21 hours, 5 days, 2 weeks and 4 weeks.
        assertEquals(bonus.getString(R.string.GenBonusVolumeHeaderCounterExpireDays, 4), counter.getText().toString());
        List<String> texts = AppRun.texts(list);
        // texts.toString() is the failure message, so a failing run prints every text in the list.
        assertTrue(texts.toString(), texts.contains(bonus.getString(R.string.GenBonusPuzzleCounterExpireHours, 21)));
        assertTrue(texts.contains(bonus.getString(R.string.GenBonusPuzzleCounterExpireDays, 5)));
        assertTrue(texts.contains(bonus.getString(R.string.GenBonusPuzzleCounterExpireWeeks, 2)));
        assertTrue(texts.contains(bonus.getString(R.string.GenBonusPuzzleCounterExpireWeeks, 4)));
        // the second puzzle has 4 of its 7 days left: 5 of the 8 bars lit
        View row = list.getChildAt(1);
        int lit = 0;
        // The eight bars expireView1 to expireView8 are looked up by name through
        // GenAppUtils.getRId. A bar counts as lit only when its alpha is exactly 1f, so a dimmed
        // bar at any other alpha is not counted.
        for (int i = 1; i <= 8; i++) {
            lit += row.findViewById(GenAppUtils.getRId("id", "expireView" + i)).getAlpha() == 1f ? 1 : 0;
        }
        assertEquals(5, lit);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // below the puzzles, the news footer shows the downloaded page
        WebView newsView = bonus.findViewById(R.id.mobileNewsWebView);
        // The footer's visibility is set on the web view's grandparent, not on the web view
        // itself.
        assertEquals(View.VISIBLE, ((View) newsView.getParent().getParent()).getVisibility());
        // Robolectric's shadow records the last URL the WebView loaded: here the file URL of the
        // news page downloaded earlier.
        assertEquals("file://" + news.getAbsolutePath(), shadowOf(newsView).getLastLoadedUrl());

        // a week later the refresh replaces them, after a warning
        GenVolumesManager.getSharedManager().getFamily().getBonusVolume().setUpdateDate(new Date(0));
        bonus.findViewById(R.id.refreshButton).performClick();
        assertEquals(bonus.getString(R.string.GenBonusReplaceWarningAlertMessage), AppRun.alertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil("bonus replaced", () -> !bonus.isShowingWaitDialog());
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
        // The replaced volume's update date lies after the current time, and it again has 4
        // puzzles with a 4-day header.
        assertTrue(volume.getUpdateDate().after(new Date()));
        assertEquals(4, volume.getPuzzles().size());
        assertEquals(bonus.getString(R.string.GenBonusVolumeHeaderCounterExpireDays, 4), counter.getText().toString());
    }
}
