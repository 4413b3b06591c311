/*
 * Exercises the backup agent end to end: files written under the app's files dir are backed up
 * into Robolectric's in-memory output, the files dir is wiped, and the captured entities are
 * restored through a new agent before the volumes manager reloads. A second test drives the file
 * helper directly, passing the state file of one backup as the old state of the next. A third
 * rewrites a stored volume with one flag flipped to show what loading does when the stored data no
 * longer matches its seal. Each load goes through reloadedFamily, which clears the manager's
 * static instance so the disk is read again; the device id is set first because the seal depends
 * on it.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 18, the system backup agent, and the volume seal it must carry over. Robolectric gives the
 * agent an in-memory BackupDataOutput and BackupDataInput; the platform's
 * SharedPreferencesBackupHelper works in native code that Robolectric leaves inert, so only the
 * files part is seen here.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemBackupTest {
    private static final String VOL1 = "com.valvodex.sumsudoku.vol.1";
    private static final String VOL2 = "com.valvodex.sumsudoku.vol.2";
    /**
     * A minimal unsolved save whose total time of 95 is expected back from getTime after the
     * restore.
     */
    private static final String SAVE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><save><header>"
            + "<time total=\"95\"/><flags solved=\"false\"/></header><data><values/></data></save>";

    private GenericApplication app;

    @Before
    public void setUp() throws Exception {
        app = (GenericApplication) RuntimeEnvironment.getApplication();
        // Set before any load, since the seals checked while loading hold the device id; the last
        // test changes it to load as on another device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Reset before builtinVolumes so the built-in volumes go into a manager that reads this
        // test's files dir.
        reloadedFamily();
        app.builtinVolumes();
    }

    /** A new process (and each test's new files dir): the volumes manager reads from disk again. */
    private static GenVolumesManager.Family reloadedFamily() {
        ReflectionHelpers.setStaticField(GenVolumesManager.class, "sharedManager", null);
        return GenVolumesManager.getSharedManager().getFamily();
    }

    /**
     * State files live in the cache dir, outside the files dir that the first test deletes, so
     * they survive the wipe and never show up among the backed-up keys.
     */
    private ParcelFileDescriptor stateFile(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    /**
     * Keyed by entity key in sorted order; should a key appear twice, the later entity wins.
     */
    private static Map<String, BackupDataEntity> entities(BackupDataOutput data) {
        List<BackupDataEntity> list = ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities();
        Map<String, BackupDataEntity> byKey = new TreeMap<>();
        for (BackupDataEntity entity : list) byKey.put(entity.key(), entity);
        return byKey;
    }

    /**
     * Deletes children first, since a directory is only removed once it is empty; listFiles
     * returns null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    @Test
    public void backupRestoredIntoAFreshInstallBringsTheLibraryAndSavesBack() throws Exception {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        String puzzleId = manager.getFamily().getVolumeWithId(VOL1).getPuzzleIds().get(0);
        // The save goes where the app keeps this puzzle's files, so the restore has to bring it
        // back to the same relative path.
        File save = new File(GenAppUtils.makeDataDir(manager.getPuzzlePersistPath(puzzleId)), "save.xml");
        Files.write(save.toPath(), SAVE.getBytes(StandardCharsets.UTF_8));

        GenBackupManager agent = Robolectric.buildBackupAgent(GenBackupManager.class).create().get();
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, data, stateFile("backup.state"));
        Map<String, BackupDataEntity> backedUp = entities(data);
        // The agent's keys are a fixed prefix plus the path relative to the files dir, as with the
        // library and volume files checked next.
        String saveKey = "conceptisfiles:" + app.getFilesDir().toPath().relativize(save.toPath());
        assertTrue(backedUp.containsKey("conceptisfiles:SumSudoku/library.dat"));
        assertTrue(backedUp.containsKey("conceptisfiles:SumSudoku/volumes/0/1/volume.dat"));
        assertTrue(backedUp.containsKey("conceptisfiles:SumSudoku/volumes/0/3/volume.dat"));
        assertArrayEquals(SAVE.getBytes(StandardCharsets.UTF_8), backedUp.get(saveKey).data());
        // Puzzle data and images are left out; after the restore, the puzzles come back through
        // builtinVolumes instead.
        for (String key : backedUp.keySet()) assertFalse(key, key.endsWith("puzzle.dat") || key.endsWith(".png"));

        // A fresh install: no files, then the system restores the backup before the first start.
        deleteTree(app.getFilesDir());
        // Drops the manager that still holds the deleted library in memory, so the restore starts
        // from an empty state.
        reloadedFamily();
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : backedUp.values()) input.addEntity(entity);
        // A new agent does the restore, as on a fresh install; 171 goes into onRestore's app
        // version code argument.
        Robolectric.buildBackupAgent(GenBackupManager.class).create().get()
                .onRestore(input.build(), 171, stateFile("restore.state"));

        GenVolumesManager.Family family = reloadedFamily();
        // The restored library file brings back all three volumes.
        assertEquals(3, family.getVolumes().size());
        // The seals hold on the same device; the puzzles come again at the start, the save stays.
        assertTrue(family.getVolumeWithId(VOL2).getIsPurchased());
        // The restored volumes get their puzzles again only from this start-up step; the first
        // puzzle keeps its id, so its save is found at the same persist path.
        app.builtinVolumes();
        GenVolumesManager.Puzzle puzzle = family.getVolumeWithId(VOL1).getPuzzleAtIndex(0);
        assertEquals(puzzleId, puzzle.getPuzzleId());
        assertTrue(puzzle.getIsSaved());
        // 95 is the total in SAVE, so the time was read from the restored save file.
        assertEquals(95, puzzle.getTime());
    }

    @Test
    public void laterBackupsSendOnlyChangedFilesAndDeletions() throws Exception {
        // Three small files in one folder; the helper is given their paths relative to the files
        // dir, and those paths are also the entity keys, with no prefix.
        File dir = new File(app.getFilesDir(), "SumSudoku/p");
        dir.mkdirs();
        Files.write(new File(dir, "a.xml").toPath(), "one".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b.xml").toPath(), "two".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "c.xml").toPath(), "three".getBytes(StandardCharsets.UTF_8));
        GenFileBackupHelper helper = new GenFileBackupHelper(app,
                new String[] {"SumSudoku/p/a.xml", "SumSudoku/p/b.xml", "SumSudoku/p/c.xml"});
        BackupDataOutput first = BackupDataOutputFactory.newInstance();
        // With no old state, every listed file is sent, so three entities.
        helper.performBackup(null, first, stateFile("first.state"));
        assertEquals(3, entities(first).size());

        Files.write(new File(dir, "a.xml").toPath(), "uno".getBytes(StandardCharsets.UTF_8));
        new File(dir, "b.xml").delete();
        BackupDataOutput second = BackupDataOutputFactory.newInstance();
        // The first backup's state file is reopened as the old state, so the helper compares
        // against what it recorded then: a changed, b gone, c unchanged.
        helper.performBackup(stateFile("first.state"), second, stateFile("second.state"));
        Map<String, BackupDataEntity> sent = entities(second);
        // Two entities: the new contents of a, and for b an entity whose data size is -1, which
        // BackupDataOutput uses to mark a deletion; c, unchanged, is not sent.
        assertEquals(2, sent.size());
        assertEquals("uno", new String(sent.get("SumSudoku/p/a.xml").data(), StandardCharsets.UTF_8));
        assertEquals(-1, sent.get("SumSudoku/p/b.xml").dataSize());
    }

    @Test
    public void volumeWhoseStoredFlagsWereChangedLoadsUnpurchasedAndWithoutPuzzles() throws Exception {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL1);
        assertTrue(volume.getIsPurchased());
        File file = new File(app.getFilesDir(), "SumSudoku/volumes/0/1/volume.dat");
        // Written as the app writes it, but with the stored "free" flag turned and the seal kept.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)) {
            { enableReplaceObject(true); }

            // replaceObject is only called because enableReplaceObject(true) ran in the instance
            // initializer. It swaps any map holding flag3 for a copy with that flag inverted, so
            // the volume still in memory keeps its own map and only the bytes on disk change.
            @Override
            protected Object replaceObject(Object obj) {
                if (obj instanceof HashMap && ((HashMap<?, ?>) obj).containsKey("flag3")) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> dict = new HashMap<>((HashMap<String, Object>) obj);
                    dict.put("flag3", !((Boolean) dict.get("flag3")));
                    return dict;
                }
                return obj;
            }
        }) {
            // The volume object is serialized as the app stores it, with only that one map
            // replaced.
            out.writeObject(volume);
        }

        GenVolumesManager.Family family = reloadedFamily();
        GenVolumesManager.Volume tampered = family.getVolumeWithId(VOL1);
        // With its seal no longer matching, the volume loads neither purchased nor free and with
        // its puzzle ids dropped, while VOL2, loaded from its own file, is unaffected.
        assertFalse(tampered.getIsPurchased());
        assertFalse(tampered.getIsFree());
        assertTrue(tampered.getPuzzleIds().isEmpty());
        GenVolumesManager.Volume untouched = family.getVolumeWithId(VOL2);
        assertTrue(untouched.getIsPurchased());
        assertFalse(untouched.getPuzzleIds().isEmpty());

        // The seal holds the device id too: on another device the same file loads unpurchased.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f0e0d0c0b0a0908");
        assertFalse(reloadedFamily().getVolumeWithId(VOL2).getIsPurchased());
    }
}
