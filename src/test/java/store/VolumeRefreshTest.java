/*
 * Drives the library screen end to end: a library refresh, then one volume row's menu, its refresh
 * item and the warning that follows, checking that the volume's puzzles info, its large.png
 * thumbnail on disk and its puzzle list change. It then points that volume's URL at a PNG and asks
 * the purchase manager for the volume's metadata, catching the failure through the notification
 * center. Every wait goes through AppRun.idleUntil with a named condition, because the app
 * finishes its work asynchronously. The later checks reuse the volume object and the thumbnail
 * file that the first refresh filled in.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenNotificationCenter;
import com.valvodex.generic.GenVolumesListActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.R;

import java.io.File;

import host.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4, refresh: the row menu's refresh brings a volume's data from the server again. */
@RunWith(RobolectricTestRunner.class)
public class VolumeRefreshTest {

    @Test
    public void rowMenuRefreshBringsVolumeDataAgain() throws Exception {
        StandIns.start(RuntimeEnvironment.getApplication());
        GenVolumesListActivity library = AppRun.startLibrary();
        // the library's refresh gives the volumes their addresses on the server
        library.findViewById(R.id.refreshButton).performClick();
        // The volume is looked up once. The assertions after the row refresh read this same
        // object, so they rely on the manager updating it in place rather than replacing it.
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily()
                .getVolumeWithId("com.valvodex.sumsudoku.vol.1");
        // All three conditions must hold together: the wait dialog is gone, the puzzles info is
        // filled in, and the purchase manager has stopped downloading products.
        AppRun.idleUntil("library refresh", () -> !library.isShowingWaitDialog() && !volume.getPuzzlesInfo().isEmpty()
                && !GenInAppPurchaseManager.getSharedManager().isDownloadingProducts());
        // the built-in thumbnail, as the library's refresh keeps it
        File large = new File(library.getFilesDir(), "SumSudoku/volumes/0/1/large.png");
        // The file is decoded from disk on each check, so the later width of 96 shows that the row
        // refresh rewrote this same path.
        assertEquals(176, BitmapFactory.decodeFile(large.getPath()).getWidth());

        RecyclerView list = library.findViewById(R.id.listview);
        // The RecyclerView lays out its rows asynchronously. Until it has more than one child, the
        // loop below may have no row to match.
        AppRun.idleUntil("library rows", () -> list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row is found by its text, title and subtitle joined by a newline, not by its
            // position. If no row matches, nothing is clicked, and the "row menu" wait fails under
            // that name.
            if (AppRun.texts(list.getChildAt(i)).contains("Vol. 1\nEasy Starters")) {
                list.getChildAt(i).findViewById(R.id.moreButton).performClick();
            }
        }
        // The row menu is an AlertDialog whose list holds MenuItem objects. That is why items are
        // cast below and compared by item id rather than by label.
        AppRun.idleUntil("row menu", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.menubutton_refresh) {
                items.performItemClick(null, i, i);
            }
        }
        // Choosing refresh does not start it at once: first the latest alert must show the refresh
        // warning string.
        AppRun.idleUntil("refresh warning", () -> library.getString(R.string.GenVolumeInfoRefreshAlertMessage)
                .equals(AppRun.alertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil("volume refresh", () -> !library.isShowingWaitDialog());

        // the server's thumbnails replace the built-in ones; the info plist lists its puzzles
        assertTrue(volume.getPuzzlesInfo(), volume.getPuzzlesInfo().startsWith("1.  9x9 Very Easy"));
        assertEquals(96, BitmapFactory.decodeFile(large.getPath()).getWidth());
        assertEquals(4, volume.getPuzzles().size());

        // a volume file the parser refuses: the failure names the volume and its download ends
        String[] failed = new String[1];
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null,
                n -> failed[0] = (String) n.getUserInfo().get("productId"));
        // A PNG given as the volume file is something the parser refuses. The observer above
        // copies the failure's productId into a one-element array, because the lambda cannot
        // assign a local variable.
        volume.setVolumeUrl("volumes/images/SumSudoku.Vol.1.small.png");
        GenInAppPurchaseManager.getSharedManager().downloadProductMetadata(volume.getVolumeId());
        AppRun.idleUntil("volume data failure", () -> failed[0] != null);
        assertEquals(volume.getVolumeId(), failed[0]);
        // After the failure, the manager must also have cleared its per-volume downloading flag,
        // not only sent the notification.
        assertFalse(GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volume.getVolumeId()));
    }
}
