/*
 * Checks that the library's refresh badge counts the volumes not yet shown, that the refresh
 * button brings them in with their prices, and that with the game server stopped a refresh ends in
 * the catalog error alert with the wait dialog gone.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.valvodex.generic.GenVolumesListActivity;
import com.valvodex.generic.R;

import java.util.List;

import host.StandIns;
import standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 7: refresh the library from the server and the store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LibraryRefreshTest {

    @Test
    public void refreshBringsNewVolumesWithPricesAndFailsWithoutServer() throws Exception {
        // Runs before startLibrary so the server and billing routing exist when the app first asks
        // for them.
        StandIns.start(RuntimeEnvironment.getApplication());
        GenVolumesListActivity library = AppRun.startLibrary();

        // at start the catalog and the store count the volumes not yet in the library
        TextView badge = library.findViewById(R.id.refreshBadge);
        // The badge shows up only after background work completes, so the looper is run until it
        // is visible rather than checked once.
        AppRun.idleUntil("more volumes badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());

        library.findViewById(R.id.refreshButton).performClick();
        // The wait dialog closing marks the end of the refresh; the list is read only afterwards.
        AppRun.idleUntil("library refresh", () -> !library.isShowingWaitDialog());
        List<String> texts = AppRun.texts(library.findViewById(R.id.listview));
        assertTrue(texts.toString(), texts.contains("Vol. 4\nFree Sampler"));
        assertTrue(texts.contains("Vol. 5\nWeekend Sums"));
        assertTrue(texts.contains("$1.99"));
        assertTrue(texts.contains("Vol. 6\nMaster Cages"));
        assertTrue(texts.contains("$2.99"));
        // INVISIBLE rather than GONE is expected once every counted volume is in the list.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // With the server down the second refresh must fail; the test waits for the error text
        // itself, then checks that the wait dialog was not left showing.
        GameServer.stop();
        library.findViewById(R.id.refreshButton).performClick();
        String error = library.getString(R.string.GenCatalogErrorAlertMessage);
        AppRun.idleUntil("catalog error", () -> error.equals(AppRun.alertMessage()));
        assertFalse(library.isShowingWaitDialog());
    }
}
