package com.valvodex.generic;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Backs up files in sub-folders of the files dir, each under its path relative to the files dir,
 * and restores each entity to that path. Only files whose content changed since the last backup
 * (by size and CRC32, kept in the state) are sent; files gone since then are sent as deleted.
 */
public class GenFileBackupHelper implements BackupHelper {
    private final File filesDir;
    private final String[] paths;
    // What restoreEntity wrote, for writeNewStateDescription
    private final Map<String, Long> restoredState = new TreeMap<>();

    public GenFileBackupHelper(Context context, String[] paths) {
        this.filesDir = context.getFilesDir();
        this.paths = paths;
    }

    @Override
    public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
        Map<String, Long> oldSums = readState(oldState);
        Map<String, Long> newSums = new TreeMap<>();
        try {
            for (String path : paths) {
                File file = fileAt(path);
                if (!file.isFile()) continue;
                byte[] bytes = readFile(file);
                long sum = checksum(bytes);
                newSums.put(path, sum);
                Long oldSum = oldSums.get(path);
                if (oldSum == null || oldSum != sum) {
                    data.writeEntityHeader(path, bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                }
            }
            for (String path : oldSums.keySet()) {
                if (!newSums.containsKey(path)) {
                    data.writeEntityHeader(path, -1);
                }
            }
        } catch (IOException ex) {
            Log.e("File backup failed: %s", ex.getMessage());
        }
        writeState(newState, newSums);
    }

    @Override
    public void restoreEntity(BackupDataInputStream data) {
        String path = data.getKey();
        File file = fileAt(path);
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        byte[] bytes = new byte[data.size()];
        try {
            int done = readFully(data, bytes);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes, 0, done);
            }
            restoredState.put(path, checksum(bytes));
        } catch (IOException ex) {
            Log.e("File restore of %s failed: %s", path, ex.getMessage());
        }
    }

    @Override
    public void writeNewStateDescription(ParcelFileDescriptor newState) {
        writeState(newState, restoredState);
    }

    // A path is relative to the files dir; GenBackupManager leaves a lone entry absolute.
    private File fileAt(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(filesDir, path);
    }

    private static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            readFully(in, bytes);
            return bytes;
        }
    }

    // Reads until bytes is full or the stream ends; returns how many were read.
    private static int readFully(InputStream in, byte[] bytes) throws IOException {
        int done = 0;
        while (done < bytes.length) {
            int n = in.read(bytes, done, bytes.length - done);
            if (n < 0) break;
            done += n;
        }
        return done;
    }

    // Size in the high bits, CRC32 in the low ones.
    private static long checksum(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return ((long) bytes.length << 32) | crc.getValue();
    }

    /**
     * The state is a count followed by path and checksum pairs. The streams are not closed (nor
     * buffered): the descriptors belong to the backup agent, which may hold other helpers' state.
     */
    private static Map<String, Long> readState(ParcelFileDescriptor state) {
        Map<String, Long> sums = new HashMap<>();
        if (state == null) return sums;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(state.getFileDescriptor()));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String path = in.readUTF();
                sums.put(path, in.readLong());
            }
        } catch (IOException ex) {
            // no state or a broken one: everything is backed up again
            sums.clear();
        }
        return sums;
    }

    private static void writeState(ParcelFileDescriptor state, Map<String, Long> sums) {
        if (state == null) return;
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(state.getFileDescriptor()));
            out.writeInt(sums.size());
            for (Map.Entry<String, Long> entry : sums.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeLong(entry.getValue());
            }
            out.flush();
        } catch (IOException ex) {
            Log.e("File backup state write failed: %s", ex.getMessage());
        }
    }
}
