/*
 * Refreshes the library, then opens three volumes from it. The free volume's Download button
 * closes its info screen once done, and the puzzle list that opens must show the volume and its
 * three puzzles. Buying the first paid volume must end in the purchase error alert. For a volume
 * the store already reports as owned, Buy turns into Download without payment, and downloading it
 * opens its puzzle list.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.valvodex.generic.GenPuzzlesListActivity;
import com.valvodex.generic.GenVolumeInfoActivity;
import com.valvodex.generic.GenVolumesListActivity;
import com.valvodex.generic.R;

import java.util.Arrays;
import java.util.List;

import host.StandIns;
import standin.StoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 8: download a volume; buy one (the store takes no payment); one the store says is owned. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class VolumeDownloadTest {

    @Test
    public void freeDownloadsPaidFailsOwnedDownloads() throws Exception {
        StoreService store = StandIns.start(RuntimeEnvironment.getApplication());
        GenVolumesListActivity library = AppRun.startLibrary();
        // Refreshing first puts the new volumes in the list; tapVolume only sees rows already in
        // the RecyclerView.
        library.findViewById(R.id.refreshButton).performClick();
        AppRun.idleUntil("library refresh", () -> !library.isShowingWaitDialog());

        // the free volume downloads its puzzles and opens them
        AppRun.tapVolume(library, "Vol. 4\nFree Sampler");
        // Each tap starts an info screen, which startNext builds and checks is of the class given.
        GenVolumeInfoActivity info = AppRun.startNext(GenVolumeInfoActivity.class);
        Button action = info.findViewById(R.id.volumeInfoActionButton);
        assertEquals("Download", action.getText().toString());
        action.performClick();
        // The info screen finishing signals that the download completed and the puzzle list was
        // requested.
        AppRun.idleUntil("free volume download", info::isFinishing);
        GenPuzzlesListActivity puzzles = AppRun.startNext(GenPuzzlesListActivity.class);
        List<String> texts = AppRun.texts(puzzles.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Vol. 4\nFree Sampler"));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("9x9 Easy", "9x9 Medium", "9x9 Hard")));

        // buying a paid one ends in the purchase error
        AppRun.tapVolume(library, "Vol. 5\nWeekend Sums");
        GenVolumeInfoActivity paid = AppRun.startNext(GenVolumeInfoActivity.class);
        Button buy = paid.findViewById(R.id.volumeInfoActionButton);
        // The button shows the price from the store before anything is bought.
        assertEquals("Buy $1.99", buy.getText().toString());
        buy.performClick();
        String error = paid.getString(R.string.GenProductPurchaseErrorAlertMessage);
        // The purchase ends only in this alert; no activity is expected to start.
        AppRun.idleUntil("purchase error", () -> error.equals(AppRun.alertMessage()));

        // the store already has this one as bought: purchased, then it downloads
        store.setOwned("com.valvodex.sumsudoku.vol.6");
        AppRun.tapVolume(library, "Vol. 6\nMaster Cages");
        GenVolumeInfoActivity owned = AppRun.startNext(GenVolumeInfoActivity.class);
        Button ownedAction = owned.findViewById(R.id.volumeInfoActionButton);
        // Marking the item owned does not change the label until the button is tapped.
        assertEquals("Buy $2.99", ownedAction.getText().toString());
        ownedAction.performClick();
        // After the tap the app finds the item owned and relabels the button, so a second tap is
        // needed to download.
        AppRun.idleUntil("already owned", () -> ownedAction.getText().toString().equals("Download"));
        ownedAction.performClick();
        AppRun.idleUntil("owned volume download", owned::isFinishing);
        // The list opened for the owned volume must name it, proving its download ran.
        texts = AppRun.texts(AppRun.startNext(GenPuzzlesListActivity.class).getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Vol. 6\nMaster Cages"));
    }
}
