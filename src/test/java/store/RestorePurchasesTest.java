/*
 * Walks from the library through settings to the restore screen and taps its Restore Purchases
 * entry twice. The first time the store reports nothing owned, so the paid volume must stay
 * unpurchased with no puzzles while the free one gets all three of its puzzles. After the store
 * marks one paid volume owned, the second restore must mark it purchased and give it its two
 * puzzles, leaving the other paid volume unbought. Each restore is judged finished when the
 * success alert's message appears.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvodex.generic.GenSettingsRestoreActivity;
import com.valvodex.generic.GenVolumesListActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.R;
import com.valvodex.sudoku.SudSettingsActivity;

import host.StandIns;
import standin.StoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 16, purchases: restore purchases from the restore screen, with nothing owned, then with an owned item. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class RestorePurchasesTest {

    @Test
    public void restoreBringsOnlyOwnedVolumes() throws Exception {
        // The returned store is kept so the test can later mark an item owned.
        StoreService store = StandIns.start(RuntimeEnvironment.getApplication());
        GenVolumesListActivity library = AppRun.startLibrary();
        library.findViewById(R.id.settingsButton).performClick();
        SudSettingsActivity settings = AppRun.startNext(SudSettingsActivity.class);
        // The restore entry is found by its localized label in the settings list, and tap climbs
        // to the nearest clickable ancestor.
        AppRun.tap(settings.findViewById(R.id.listview), settings.getString(R.string.AllSettingsNameRestore));
        GenSettingsRestoreActivity restore = AppRun.startNext(GenSettingsRestoreActivity.class);
        String done = restore.getString(R.string.GenRestoreViewVolumesSuccessMessage);

        // nothing owned: the paid volumes stay unbought and empty, the free one comes in whole
        AppRun.tap(restore.getWindow().getDecorView(), "Restore Purchases");
        // The success message is the only completion signal, so the volume checks run only after
        // it shows.
        AppRun.idleUntil("restore", () -> done.equals(AppRun.alertMessage()));
        // The family comes from the shared manager, so the same object is read again after the
        // second restore.
        GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        GenVolumesManager.Volume paid = family.getVolumeWithId("com.valvodex.sumsudoku.vol.6");
        assertFalse(paid.getIsPurchased());
        assertEquals(0, paid.getPuzzleIds().size());
        // The free volume gets its puzzles even though nothing is owned.
        assertEquals(3, family.getVolumeWithId("com.valvodex.sumsudoku.vol.4").getPuzzleIds().size());
        assertTrue(family.getVolumeWithId("com.valvodex.sumsudoku.vol.1").getIsPurchased());

        // the store has one bought: it is restored and downloaded
        ShadowDialog.getLatestDialog().dismiss();
        // The earlier alert is dismissed first so the wait below cannot match the old, still
        // showing message.
        store.setOwned("com.valvodex.sumsudoku.vol.6");
        AppRun.tap(restore.getWindow().getDecorView(), "Restore Purchases");
        AppRun.idleUntil("second restore", () -> done.equals(AppRun.alertMessage()));
        // The volume is looked up again rather than reusing the earlier reference.
        paid = family.getVolumeWithId("com.valvodex.sumsudoku.vol.6");
        assertTrue(paid.getIsPurchased());
        // Two puzzles here against zero before show that the restore also downloaded the volume's
        // contents.
        assertEquals(2, paid.getPuzzleIds().size());
        assertFalse(family.getVolumeWithId("com.valvodex.sumsudoku.vol.5").getIsPurchased());
    }
}
