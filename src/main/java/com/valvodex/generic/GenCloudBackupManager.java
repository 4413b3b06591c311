/*
 * Backs up and restores per-puzzle progress files through a cloud drive, using one shared manager
 * whose state field lets only one operation run at a time. A backup copies each puzzle's queue.xml
 * and save.xml into a flat staging directory under names prefixed by the puzzle id. It zips that
 * directory into the archive named by BR_ARCHIVE_FILENAME and hands the archive to
 * GenGoogleDriveManager for upload. A restore downloads an archive, unzips it into the same
 * staging directory and copies the files back into each puzzle's persist directory; listing and
 * deleting backups go straight to the drive manager. Backup, restore and delete end in Done rather
 * than Idle, and every operation refuses to start unless the state is Idle, so cleanup() must be
 * called before the next one.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class GenCloudBackupManager {

    /**
     * Name of the archive in the app's files directory; zipFileData() writes the backup there and
     * cleanup() deletes it.
     */
    public final static String BR_ARCHIVE_FILENAME = "br";

    /**
     * Created lazily by getSharedManager(); every caller shares its state and callback fields.
     */
    private static GenCloudBackupManager sharedManager;

    /**
     * Preference keys in the preferences file named after the family name. The interval and the
     * last time are in seconds, because performTimedActions compares them with the current time
     * divided by 1000.
     */
    private final static String AUTO_BACKUP_INTERVAL = "AutoBackupInterval";
    private final static String AUTO_BACKUP_TIME = "AutoBackupTime";
    private final static String AUTO_BACKUP_SUGGEST_TIME = "AutoBackupSuggestTime";

    /**
     * Callbacks are saved when an operation starts so that posted runnables and drive callbacks
     * can reach them later; each new operation overwrites them.
     */
    private TaskProgressCallback progressBlockBackup = null;
    private BackupCompletionCallback completionBlockBackup = null;
    private BackupsCompletionCallback completionBlockRetrievingBackupsInfo = null;
    /**
     * Delete also stores its callbacks in this restore pair, so a delete replaces any stored
     * restore callbacks.
     */
    private TaskProgressCallback progressBlockRestore = null;
    private RestoreCompletionCallback completionBlockRestore = null;
    /**
     * Progress marker for the restore path. restoreBackupWithProgress and unzipFiles raise it from
     * 1 to 34 as each step passes, and cleanup() resets it to 0, so reading it after a failure
     * shows the last step reached.
     */
    private int restoreStep = 0;

    /**
     * Gate shared by every operation: each public operation starts only from Idle.
     */
    private GenCloudBackupManagerState state = GenCloudBackupManagerState.Idle;

    /**
     * Set only by performTimedActions; cleanup() cancels the task and clears the reference.
     */
    private AutoBackupTaskOperation backupInBackgroundOperation = null;


    /**
     * Prepared is assigned and immediately replaced by Uploading. Done lasts until cleanup()
     * returns the manager to Idle after a backup, restore or delete.
     */
    private enum GenCloudBackupManagerState {
        Idle,
        Preparing,
        Prepared,
        Uploading,
        Downloading,
        RetrievingBackupsInformation,
        Done
    }

    /**
     * Reports the outcome of a restore, and also of a delete, which uses the same callback type.
     */
    interface RestoreCompletionCallback {
        void onComplete(GenCloudBackupManagerErrors status);
    }

    /**
     * Receives the backup list from retrieveBackupInformationWithProgress; the list is null when a
     * precondition check fails.
     */
    interface BackupsCompletionCallback {
        void onComplete(ArrayList<GenCloudBackupItem> backupsItems, GenCloudBackupManagerErrors status);
    }

    /**
     * Receives the uploaded item and its status; the item is null on every failure reported before
     * the upload starts.
     */
    interface BackupCompletionCallback {
        void onComplete(GenCloudBackupItem backupItem, GenCloudBackupManagerErrors status);
    }

    /**
     * Values sent from this class are 0.1f with the preparation message before zipping and 0.0f
     * before unzipping; other values come from the drive manager.
     */
    interface TaskProgressCallback {
        void onProgress(String taskName, float progress);
    }

    /**
     * Creates the instance and calls init() on first use; later calls return the same object.
     */
    public static GenCloudBackupManager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new GenCloudBackupManager();
            sharedManager.init();
        }

        return sharedManager;
    }

    private GenCloudBackupManager() {
        super();
    }

    /**
     * Resets state to Idle and drops any background task reference; it runs once, from
     * getSharedManager().
     */
    private void init() {
        this.state = GenCloudBackupManagerState.Idle;

        this.backupInBackgroundOperation = null;
    }

    /**
     * When this is false, backup, list, restore and delete all report CloudNotReady.
     */
    public Boolean isReady() {
        return GenGoogleDriveManager.getSharedManager().isReady();
    }

    public String userAccountEmail() {
        return GenGoogleDriveManager.getSharedManager().getUserAccountEmail();
    }

    /**
     * Starts an auto backup only when the manager is idle and at least the interval has passed
     * since the last successful one. With no stored interval, the default Long.MAX_VALUE makes now
     * - interval negative, so nothing runs. With interval 86400, last 1000 and now 90000, 90000 -
     * 86400 = 3600 >= 1000, so a backup starts.
     */
    public void performTimedActions() {
        Log.i("GenCloudBackupManager::performTimedActions");

        long autoBackupInterval = this.getAutoBackupInterval();
        // Seconds since the epoch, the same unit setAutoBackupLastTime receives from the
        // completion callback.
        long now = (new Date().getTime() / 1000);
        long lastTimePerformted = this.getAutoBackupLastTime();

        if (this.state == GenCloudBackupManagerState.Idle && now - autoBackupInterval >= lastTimePerformted) {
            this.backupInBackgroundOperation = new AutoBackupTaskOperation();
            // The argument order is fixed (manager, start time, interval) and doInBackground casts
            // the values back in that order. now is passed on so that the recorded last time is
            // the moment this check passed, not the moment the upload finished.
            this.backupInBackgroundOperation.execute(this, now, autoBackupInterval);
        } else {
            Log.i("GenCloudBackupManager::performTimedActions next auto backup in %d seconds", (lastTimePerformted + autoBackupInterval - now));
        }
    }

    /**
     * Runs backupInBackground on an AsyncTask worker. Any exception there, including a failed cast
     * of params, leads to cleanup(), which returns the state to Idle.
     */
    private class AutoBackupTaskOperation extends AsyncTask<Object, Void, String> {
        protected String doInBackground(Object... params) {
            GenCloudBackupManager genCloudBackupManager = null;

            try {
                genCloudBackupManager = (GenCloudBackupManager) params[0];
                final Long current = (Long) params[1];
                final Long interval = (Long) params[2];

                genCloudBackupManager.backupInBackground(current, interval);
            } catch (Exception e) {
                if (genCloudBackupManager != null)
                    genCloudBackupManager.cleanup();
            }

            return null;
        }
    }

    /**
     * Wraps backupWithProgress with a progress handler that only logs. Its completion records
     * current as the last backup time only on Success, then always calls cleanup() so the next
     * timed check can start again from Idle.
     */
    public void backupInBackground(final long current, final long interval) {
        this.backupWithProgress(new TaskProgressCallback() {
            @Override
            public void onProgress(String taskName, float progress) {
                Log.i("GenCloudBackupManager::performTimedActions task %s, progress %.2f background", taskName, progress);
            }
        }, new BackupCompletionCallback() {
            @Override
            public void onComplete(GenCloudBackupItem backupItem, GenCloudBackupManagerErrors status) {

                // A failed auto backup leaves the stored last time unchanged, so the next
                // performTimedActions call tries again at once.
                if (status == GenCloudBackupManagerErrors.Success) {
                    GenCloudBackupManager.this.setAutoBackupLastTime(current);
                    Log.i("GenCloudBackupManager::performTimedActions next auto backup in %d seconds", interval);
                } else {
                    Log.i("GenCloudBackupManager::performTimedActions auto backup failed with error %d", status.ordinal());
                }

                GenCloudBackupManager.this.cleanup();
            }
        });
    }

    /**
     * Checks preconditions synchronously and reports failures directly on the caller's thread. It
     * then prepares and uploads the archive on an AsyncTask, and results from the worker reach
     * completionBlock through the main looper. A null completionBlock returns without any
     * callback.
     */
    public void backupWithProgress(TaskProgressCallback progressBlock, final BackupCompletionCallback completionBlock) {
        Log.i("GenCloudBackupManager::backupWithProgress BEGIN current state %s", this.state.toString());

        // A busy manager and a null completion both map to InvalidParams; in the null case there
        // is nothing to report to.
        if (this.state != GenCloudBackupManagerState.Idle || completionBlock == null) {
            if (completionBlock != null)
                completionBlock.onComplete(null, GenCloudBackupManagerErrors.InvalidParams);
            return;
        }

        // Reachability is checked only while the network manager is monitoring; otherwise the call
        // goes on to the drive check.
        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) {
            completionBlock.onComplete(null, GenCloudBackupManagerErrors.NoNetwork);
            return;
        }

        if (!GenGoogleDriveManager.getSharedManager().isReady()) {
            completionBlock.onComplete(null, GenCloudBackupManagerErrors.CloudNotReady);
            return;
        }

        // Kept in fields because the runnables posted below read the fields, not the parameters.
        this.progressBlockBackup = progressBlock;
        this.completionBlockBackup = completionBlock;

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // Posted to the main looper so the preparation message reaches the caller on
                    // the main thread rather than on this worker.
                    if (GenCloudBackupManager.this.progressBlockBackup != null) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            public void run() {
                                GenCloudBackupManager.this.progressBlockBackup.onProgress(
                                        GenericApplication.getAppContext().getString(R.string.GenBackupRestorePrepareFilesMessage), 0.1f);
                            }
                        });
                    }

                    // The early returns below leave the state at Preparing; only cleanup() brings
                    // it back to Idle.
                    GenCloudBackupManager.this.state = GenCloudBackupManagerState.Preparing;

                    final File zipFile = GenCloudBackupManager.this.zipFileData();

                    // A null archive means staging or zipping failed, and it is reported as
                    // FileError.
                    if (zipFile == null) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            public void run() {
                                GenCloudBackupManager.this.completionBlockBackup.onComplete(null, GenCloudBackupManagerErrors.FileError);
                            }
                        });

                        return "";
                    }

                    // An empty staging directory produces a zero-length file from
                    // createZipFileFromDirectoryWithZipOutputStream, which is reported here as
                    // NoDataError.
                    if (zipFile.length() <= 0) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            public void run() {
                                GenCloudBackupManager.this.completionBlockBackup.onComplete(null, GenCloudBackupManagerErrors.NoDataError);
                            }
                        });

                        return "";
                    }

                    // Opening the archive checks that it parses and holds at least one entry. A
                    // parse failure is also reported as NoDataError, not FileError.
                    try {
                        ZipFile zf = new ZipFile(zipFile);

                        Enumeration e = zf.entries();

                        if (!e.hasMoreElements()) {
                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                public void run() {
                                    GenCloudBackupManager.this.completionBlockBackup.onComplete(null, GenCloudBackupManagerErrors.NoDataError);
                                }
                            });

                            return "";
                        }
                    } catch (Exception exception) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            public void run() {
                                GenCloudBackupManager.this.completionBlockBackup.onComplete(null, GenCloudBackupManagerErrors.NoDataError);
                            }
                        });

                        return "";
                    }

                    // Prepared is only a passing value; other calls see Uploading.
                    GenCloudBackupManager.this.state = GenCloudBackupManagerState.Prepared;
                    GenCloudBackupManager.this.state = GenCloudBackupManagerState.Uploading;

                    // Upload progress goes straight to progressBlock on whatever thread the drive
                    // manager calls it from, unlike the posted preparation message above.
                    GenGoogleDriveManager.getSharedManager().uploadFileWithProgress(zipFile, new GenGoogleDriveManager.TaskProgressCallback() {
                        @Override
                        public void onProgress(String taskName, float progress) {
                            progressBlock.onProgress(taskName, progress);
                        }
                    }, new GenGoogleDriveManager.UploadCompletionCallback() {
                        @Override
                        public void onComplete(final GenCloudBackupItem backupItem, final GenCloudBackupManagerErrors status) {
                            // The state becomes Done, not Idle, so the caller must call cleanup()
                            // before another operation; cleanup() also deletes the archive.
                            GenCloudBackupManager.this.state = GenCloudBackupManagerState.Done;
                            final GenCloudBackupManager genCloudBackupManager = GenCloudBackupManager.this;

                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                public void run() {
                                    genCloudBackupManager.completionBlockBackup.onComplete(backupItem, status);
                                }
                            });

                            Log.i("GenCloudBackupManager::backupWithProgress COMPLETED");
                        }
                    });

                    Log.i("GenCloudBackupManager::backupWithProgress END");
                } catch (Exception e) {
                    // An exception on this path is only logged, and no completion is delivered for
                    // it.
                    Log.i("GenCloudBackupManager::backupWithProgress exception %s", e.getLocalizedMessage());
                }

                return "";
            }

        }.execute("");
    }

    /**
     * Fetches the backup list from the drive. Unlike the other operations, its completion sets the
     * state back to Idle itself, so no cleanup() is needed afterwards. completionBlock must not be
     * null, because the guard paths call it without a check.
     */
    public void retrieveBackupInformationWithProgress(TaskProgressCallback progressBlock, final BackupsCompletionCallback completionBlock) {
        Log.i("GenCloudBackupManager::retrieveBackupInformationWithProgress BEGIN current state %s", this.state.toString());

        if (this.state != GenCloudBackupManagerState.Idle) {
            completionBlock.onComplete(null, GenCloudBackupManagerErrors.InvalidParams);
            return;
        }

        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) {
            completionBlock.onComplete(null, GenCloudBackupManagerErrors.NoNetwork);
            return;
        }

        if (!GenGoogleDriveManager.getSharedManager().isReady()) {
            completionBlock.onComplete(null, GenCloudBackupManagerErrors.CloudNotReady);
            return;
        }

        this.completionBlockRetrievingBackupsInfo = completionBlock;

        // Holds off other operations until the drive manager reports back.
        this.state = GenCloudBackupManagerState.RetrievingBackupsInformation;

        GenGoogleDriveManager.getSharedManager().retrieveBackupsInformationWithProgressBlock(new GenGoogleDriveManager.TaskProgressCallback() {
            @Override
            public void onProgress(String taskName, float progress) {
                progressBlock.onProgress(taskName, progress);
            }
        }, new GenGoogleDriveManager.BackupsCompletionCallback() {
            @Override
            public void onComplete(ArrayList<GenCloudBackupItem> backupsItems, GenCloudBackupManagerErrors status) {
                // Idle is restored before the caller is notified, so the caller may start another
                // operation from inside its callback.
                GenCloudBackupManager.this.state = GenCloudBackupManagerState.Idle;

                if (GenCloudBackupManager.this.completionBlockRetrievingBackupsInfo != null)
                    GenCloudBackupManager.this.completionBlockRetrievingBackupsInfo.onComplete(backupsItems, status);

                Log.i("GenCloudBackupManager::retrieveBackupInformationWithProgress COMPLETED");
            }
        });

        Log.i("GenCloudBackupManager::retrieveBackupInformationWithProgress END");
    }

    /**
     * Downloads the backup with the given id, then unzips it on a lower-priority AsyncTask and
     * copies the files into puzzle persist directories through unzipFiles. Failed preconditions
     * report straight to completionBlock on the caller's thread and leave the state unchanged.
     */
    public void restoreBackupWithProgress(final String backupId, final TaskProgressCallback progressBlock, RestoreCompletionCallback completionBlock) {
        Log.i("GenCloudBackupManager::restoreBackupWithProgress BEGIN current state %s", this.state.toString());

        // Set before the Idle check, so a rejected call still overwrites the step recorded by a
        // restore in progress.
        this.restoreStep = 1;

        if (this.state != GenCloudBackupManagerState.Idle) {
            completionBlock.onComplete(GenCloudBackupManagerErrors.InvalidParams);
            return;
        }

        this.restoreStep = 2;

        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) {
            completionBlock.onComplete(GenCloudBackupManagerErrors.NoNetwork);
            return;
        }

        this.restoreStep = 3;

        if (!GenGoogleDriveManager.getSharedManager().isReady()) {
            completionBlock.onComplete(GenCloudBackupManagerErrors.CloudNotReady);
            return;
        }

        this.progressBlockRestore = progressBlock;
        this.completionBlockRestore = completionBlock;

        this.restoreStep = 4;

        // Downloading keeps other operations out until the completion below moves the state to
        // Preparing and then to Done.
        this.state = GenCloudBackupManagerState.Downloading;

        GenGoogleDriveManager.getSharedManager().downloadBackupWithProgressBlock(backupId, new GenGoogleDriveManager.TaskProgressCallback() {
            @Override
            public void onProgress(String taskName, float progress) {
                // Steps 5 and 6 bracket the caller's progress handler, so a reading of 5 means
                // that handler had not returned.
                GenCloudBackupManager.this.restoreStep = 5;
                progressBlock.onProgress(taskName, progress);
                GenCloudBackupManager.this.restoreStep = 6;
            }
        }, new GenGoogleDriveManager.DownloadCompletionCallback() {
            @Override
            public void onComplete(final File downloadedFile, final GenCloudBackupManagerErrors status) {
                GenCloudBackupManager.this.restoreStep = 7;
                // Preparing lasts while the archive is unzipped; every branch of this callback
                // ends in Done.
                GenCloudBackupManager.this.state = GenCloudBackupManagerState.Preparing;

                // Unzipping runs only when a file came back and the status is Success; otherwise
                // the download status is passed on unchanged.
                if (downloadedFile != null && status == GenCloudBackupManagerErrors.Success) {
                    GenCloudBackupManager.this.restoreStep = 8;

                    // Called directly on the drive manager's callback thread, not posted to the
                    // main looper.
                    if (GenCloudBackupManager.this.progressBlockRestore != null) {
                        GenCloudBackupManager.this.progressBlockRestore.onProgress(GenericApplication.getAppContext().getString(R.string.GenBackupRestorePrepareFilesMessage), 0.0f);
                    }

                    GenCloudBackupManager.this.restoreStep = 9;
                    new AsyncTask<String, Void, GenCloudBackupManagerErrors>() {
                        @Override
                        protected GenCloudBackupManagerErrors doInBackground(String... params) {
                            // FileError is the result if unzipFiles throws before returning.
                            GenCloudBackupManagerErrors status = GenCloudBackupManagerErrors.FileError;

                            try {
                                // Android thread priorities grow in value as priority falls, so 1
                                // runs this worker slightly below the default of 0.
                                Process.setThreadPriority(1);

                                GenCloudBackupManager.this.restoreStep = 10;
                                status = GenCloudBackupManager.this.unzipFiles(downloadedFile);
                            } catch (Exception e) {
                                status = GenCloudBackupManagerErrors.FileError;
                                Log.i("GenCloudBackupManager::restoreBackupWithProgress unzip exception %s", e.getLocalizedMessage());
                            }

                            return status;
                        }

                        @Override
                        protected void onPostExecute(GenCloudBackupManagerErrors status) {
                            super.onPostExecute(status);

                            GenCloudBackupManager.this.state = GenCloudBackupManagerState.Done;

                            if (GenCloudBackupManager.this.completionBlockRestore != null)
                                GenCloudBackupManager.this.completionBlockRestore.onComplete(status);

                            Log.i("GenCloudBackupManager::restoreBackupWithProgress COMPLETED");
                        }
                    }.execute("");
                } else {
                    // A failed download still ends in Done, so cleanup() is needed here too.
                    GenCloudBackupManager.this.state = GenCloudBackupManagerState.Done;

                    if (GenCloudBackupManager.this.completionBlockRestore != null)
                        GenCloudBackupManager.this.completionBlockRestore.onComplete(status);
                }

                Log.i("GenCloudBackupManager::restoreBackupWithProgress downloaded");
            }
        });

        Log.i("GenCloudBackupManager::restoreBackupWithProgress END");
    }

    /**
     * Deletes the named backup from the drive. It stores its callbacks in the restore fields and
     * uses RestoreCompletionCallback; like restore, it ends in Done and needs cleanup() before
     * another operation.
     */
    public void deleteBackupWithProgress(String itemName, TaskProgressCallback progressBlock, RestoreCompletionCallback completionBlock) {
        Log.i("GenCloudBackupManager::deleteBackupWithProgress BEGIN current state %s", this.state.toString());

        if (this.state != GenCloudBackupManagerState.Idle) {
            completionBlock.onComplete(GenCloudBackupManagerErrors.InvalidParams);
            return;
        }

        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) {
            completionBlock.onComplete(GenCloudBackupManagerErrors.NoNetwork);
            return;
        }

        if (!GenGoogleDriveManager.getSharedManager().isReady()) {
            completionBlock.onComplete(GenCloudBackupManagerErrors.CloudNotReady);
            return;
        }

        this.progressBlockRestore = progressBlock;
        this.completionBlockRestore = completionBlock;

        // Downloading marks the manager busy while the deletion runs.
        this.state = GenCloudBackupManagerState.Downloading;

        GenGoogleDriveManager.getSharedManager().deleteBackupWithProgressBlock(itemName, new GenGoogleDriveManager.TaskProgressCallback() {
            @Override
            public void onProgress(String taskName, float progress) {
                progressBlock.onProgress(taskName, progress);
            }
        }, new GenGoogleDriveManager.DeletionCompletionCallback() {
            @Override
            public void onComplete(GenCloudBackupManagerErrors status) {
                // Preparing is overwritten at once, so only Done is visible afterwards.
                GenCloudBackupManager.this.state = GenCloudBackupManagerState.Preparing;

                GenCloudBackupManager.this.state = GenCloudBackupManagerState.Done;

                if (GenCloudBackupManager.this.completionBlockRestore != null)
                    GenCloudBackupManager.this.completionBlockRestore.onComplete(status);

                Log.i("GenCloudBackupManager::deleteBackupWithProgress COMPLETED");
            }
        });

        Log.i("GenCloudBackupManager::deleteBackupWithProgress END");
    }

    /**
     * Reads 0 after cleanup() or before any restore, 1 after a call rejected as busy, and 34 once
     * unzipFiles has reached Success.
     */
    public int getRestoreStep() {
        return this.restoreStep;
    }

    /**
     * Returns the manager to a fresh Idle state. It cancels any drive transfer, deletes the
     * staging directory and the archive, cancels the auto-backup task and resets restoreStep. The
     * file and task steps check existence or null first, so it can also be called when nothing is
     * running.
     */
    public void cleanup() {
        GenGoogleDriveManager.getSharedManager().cancelUploadOrDownload();

        File dirBackupAndRestoreTmpDir = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), "BackupAndRestoreTmpDir");

        if (dirBackupAndRestoreTmpDir.exists()) {
            deleteRecursive(dirBackupAndRestoreTmpDir);
        }

        File f = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), GenCloudBackupManager.BR_ARCHIVE_FILENAME);

        if (f.exists()) {
            f.delete();
        }

        if (this.backupInBackgroundOperation != null) {
            // cancel(true) lets the running worker thread be interrupted.
            this.backupInBackgroundOperation.cancel(true);
            this.backupInBackgroundOperation = null;
        }

        this.state = GenCloudBackupManagerState.Idle;
        this.restoreStep = 0;
    }

    /**
     * Fixed file names inside each puzzle's persist directory; in the archive each one is prefixed
     * by the puzzle id and a dot.
     */
    private static final String SAVE_FILENAME = "save.xml";
    private static final String QUEUE_FILENAME = "queue.xml";

    /**
     * Deletes children before the directory itself, since File.delete() fails on a directory that
     * is not empty.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Deletes any leftover staging directory and recreates it empty under the files directory.
     * Backup and restore both use this single location, which the state gate keeps them from
     * sharing at the same time.
     */
    private File createTmpDir() {
        File dirBackupAndRestoreTmpDir = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), "BackupAndRestoreTmpDir");

        if (dirBackupAndRestoreTmpDir.exists()) {
            deleteRecursive(dirBackupAndRestoreTmpDir);
        }

        dirBackupAndRestoreTmpDir.mkdir();

        return dirBackupAndRestoreTmpDir;
    }

    /**
     * Zips only the top-level files of directoryPath, each stored under its bare file name, so the
     * archive is flat. An empty directory yields an empty file instead of a zip, which
     * backupWithProgress detects by its zero length. Returns false on IOException.
     */
    private static boolean createZipFileFromDirectoryWithZipOutputStream(String zipFileName, String directoryPath) {
        try {
            File dir = new File(directoryPath);

            File[] files = dir.listFiles();

            if (files.length == 0) {
                (new File(zipFileName)).createNewFile();

                return true;
            }

            // 16 KB copy buffer; each read returns the byte count of its chunk, and only that many
            // bytes are written.
            byte[] buffer = new byte[16384];
            int read = 0;
            FileInputStream in = null;
            ZipEntry entry = null;

            FileOutputStream dest = new FileOutputStream(zipFileName, false);
            ZipOutputStream out = new ZipOutputStream(dest);

            // Each entry is opened, filled from the source file and closed before the next one, as
            // ZipOutputStream requires.
            for (int i = 0; i < files.length; i++) {
                in = new FileInputStream(files[i]);
                entry = new ZipEntry(files[i].getName());

                out.putNextEntry(entry);

                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

                out.closeEntry();
                in.close();
            }

            out.close();

            return true;

        } catch (IOException e) {
            System.out.println("Error creating zip file" + e);
        }

        return false;
    }

    /**
     * Extracts each file entry into directoryPath under its entry name, overwriting any existing
     * file; returns false on IOException.
     */
    private static Boolean unzipFileToDirectoryWithZipOutputStream(String zipFileName, String directoryPath) {
        try {
            int BUFFER = 16384;

            FileInputStream fis = new FileInputStream(zipFileName);
            ZipInputStream zis = new ZipInputStream(fis);

            ZipEntry entry = null;
            File destinationDir = new File(directoryPath);
            // The trailing separator makes the prefix test below match whole directory names;
            // without it, a sibling such as BackupAndRestoreTmpDirX would pass.
            String destinationDirPath = destinationDir.getCanonicalPath() + File.separator;

            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    (new File(entry.getName())).mkdir();
                    continue;
                }

                File outFile = new File(destinationDir, entry.getName());

                // Entries whose resolved path leaves the destination are skipped rather than
                // written; for example, ../p7.save.xml resolves into the parent directory.
                if (!outFile.getCanonicalPath().startsWith(destinationDirPath)) {
                    continue;
                }

                FileOutputStream fos = new FileOutputStream(outFile, false);
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

                int count = 0;
                byte data[] = new byte[BUFFER];

                // The finally block flushes and closes each output file even when reading the
                // entry throws.
                try {
                    while ((count = zis.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                    }

                    zis.closeEntry();
                } finally {
                    dest.flush();
                    dest.close();
                }
            }

            zis.close();

            return true;

        } catch (IOException e) {
            System.out.println("Error creating zip file" + e);
        }

        return false;
    }

    /**
     * Copies src over dst in one channel transfer of src's full size, creating dst if it is absent
     * and truncating it otherwise.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst, false).getChannel();

            // transferFrom starts at position 0 of dst and copies inChannel.size() bytes, so dst
            // ends up with exactly src's contents.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();

            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Builds the backup archive. It fills a fresh staging directory with each puzzle's queue.xml
     * and save.xml, renamed to <puzzleId>.queue.xml and <puzzleId>.save.xml, then zips that
     * directory to the archive in the files directory. For example, puzzle p7 with both files
     * contributes p7.queue.xml and p7.save.xml. Returns null when zipping fails or any exception
     * is thrown.
     */
    private File zipFileData() {
        try {
            File directory = this.createTmpDir();

            if (directory == null) {
                return null;
            }

            String tmpDirectoryPath = directory.getAbsolutePath();

            File f = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), GenCloudBackupManager.BR_ARCHIVE_FILENAME);
            Integer countOfVolumesProceded = 0;
            Integer countOfPuzzlesZipped = 0;

            // The bonus volume is appended to this list so its puzzles are backed up with the
            // rest.
            ArrayList<GenVolumesManager.Volume> volumesCopy = GenVolumesManager.getSharedManager().getFamily().getVolumesDatabase();

            GenVolumesManager.Volume volumeBonus = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();

            if (volumeBonus != null) {
                volumesCopy.add(volumeBonus);
            }

            for (GenVolumesManager.Volume volume : volumesCopy) {
                ArrayList<String> puzzleIds = volume.getPuzzleIds();
                String persistPath = null;
                int puzzlesZipped = 0;

                for (String puzzleId : puzzleIds) {
                    persistPath = GenVolumesManager.getSharedManager().getPuzzlePersistPath(puzzleId);

                    File pp = new File(persistPath);

                    // Puzzles without a persist directory have nothing saved and are skipped.
                    if (!pp.exists() || !pp.isDirectory()) {
                        continue;
                    }

                    // copy queue.xml
                    int countOfFilesForPuzzle = 0;
                    File src = new File(persistPath, GenCloudBackupManager.QUEUE_FILENAME);

                    if (src.exists()) {
                        File dst = new File(String.format("%s/%s.%s", tmpDirectoryPath, puzzleId, GenCloudBackupManager.QUEUE_FILENAME));

                        GenCloudBackupManager.copyFile(src, dst);

                        countOfFilesForPuzzle++;
                    }

                    // copy save.xml
                    src = new File(persistPath, GenCloudBackupManager.SAVE_FILENAME);

                    if (src.exists()) {
                        File dst = new File(String.format("%s/%s.%s", tmpDirectoryPath, puzzleId, GenCloudBackupManager.SAVE_FILENAME));

                        GenCloudBackupManager.copyFile(src, dst);

                        countOfFilesForPuzzle++;
                    }

                    // The counters only feed the log line below; a puzzle counts once if it had
                    // either file.
                    if (countOfFilesForPuzzle != 0) {
                        puzzlesZipped++;
                    }
                }

                countOfPuzzlesZipped += puzzlesZipped;
                countOfVolumesProceded++;
            }

            Log.i("GenCloudBackupManager::zipFileData zipped puzzles count %d volumes proceded %d", countOfPuzzlesZipped, countOfVolumesProceded);

            String zipFileName = f.getAbsolutePath();
            // The archive is built from the staging directory's top level, which holds only the
            // renamed puzzle files.
            Boolean isZipped = GenCloudBackupManager.createZipFileFromDirectoryWithZipOutputStream(zipFileName, tmpDirectoryPath);

            if (!isZipped) {
                return null;
            }

            f = new File(zipFileName);

            Log.i("GenCloudBackupManager::zipFileData zip created");

            return f;

        } catch (Exception e) {
            Log.e("GenCloudBackupManager::zipFileData exception %s", e.getMessage());
        }

        return null;
    }

    /**
     * Restores from a downloaded archive. It unzips into a fresh staging directory, groups the
     * files by puzzle id, and copies them into the persist directory of each puzzle found in the
     * volumes. It then creates persist directories for ids that matched no puzzle and copies their
     * files in too. Returns Success once unzipping and listing succeed, even if no puzzle matched,
     * and FileError otherwise.
     */
    private GenCloudBackupManagerErrors unzipFiles(File zippedFile) {
        GenCloudBackupManagerErrors status = GenCloudBackupManagerErrors.FileError;

        try {
            Log.i("GenCloudBackupManager::unzipFiles BEGIN file size %d", zippedFile.length());

            this.restoreStep = 11;

            File directory = this.createTmpDir();
            if (directory == null) {
                return status;
            }

            this.restoreStep = 12;

            String tmpDirectoryPath = directory.getAbsolutePath();

            this.restoreStep = 13;

            // unzipFileToDirectoryWithZipOutputStream returns false rather than throwing on I/O
            // errors, which leaves status at FileError.
            Boolean fileUnzipped = GenCloudBackupManager.unzipFileToDirectoryWithZipOutputStream(zippedFile.getAbsolutePath(), tmpDirectoryPath);

            Log.i("GenCloudBackupManager::unzipFiles zip file unzipped");

            if (fileUnzipped) {
                this.restoreStep = 14;

                File list[] = directory.listFiles();

                if (list != null) {
                    this.restoreStep = 15;

                    HashMap<String, ArrayList<String>> puzzlesToFiles = new HashMap<String, ArrayList<String>>();

                    for (File element : list) {
                        String fileName = element.getName();

                        if (fileName.length() <= 0) {
                            continue;
                        }

                        // The id is the text before the first dot: p7.save.xml splits into p7,
                        // save and xml and is filed under p7. Names without a dot are skipped.
                        String[] components = fileName.split("\\.");

                        if (components.length <= 1) {
                            continue;
                        }

                        String puzzleId = components[0];

                        ArrayList<String> filePaths = puzzlesToFiles.get(puzzleId);

                        if (filePaths == null) {
                            filePaths = new ArrayList<String>();
                            puzzlesToFiles.put(puzzleId, filePaths);
                        }

                        filePaths.add(String.format("%s/%s", tmpDirectoryPath, fileName));
                    }

                    this.restoreStep = 16;

                    Log.i("GenCloudBackupManager::unzipFiles puzzles count %d", puzzlesToFiles.size());

                    this.restoreStep = 17;

                    // With no puzzle files, nothing is copied and no notification is sent, but the
                    // result is still Success.
                    if (puzzlesToFiles.size() > 0) {
                        this.restoreStep = 18;

                        ArrayList<String> puzzlesUpdated = new ArrayList<String>();

                        ArrayList<GenVolumesManager.Volume> volumesCopy = GenVolumesManager.getSharedManager().getFamily().getVolumesDatabase();

                        this.restoreStep = 19;

                        // The bonus volume is included, as in zipFileData, so its puzzles can be
                        // restored.
                        GenVolumesManager.Volume volumeBonus = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
                        if (volumeBonus != null) {
                            volumesCopy.add(volumeBonus);
                        }

                        this.restoreStep = 20;

                        for (GenVolumesManager.Volume volume : volumesCopy) {
                            this.restoreStep = 21;
                            // Matching here goes through puzzle objects rather than a list of ids,
                            // so each matched puzzle can be told to reload its save.
                            ArrayList<GenVolumesManager.Puzzle> puzzles = volume.getPuzzles();

                            this.restoreStep = 22;
                            for (GenVolumesManager.Puzzle puzzle : puzzles) {
                                String persistPath = GenVolumesManager.getSharedManager().getPuzzlePersistPath(puzzle.getPuzzleId());

                                File pp = new File(persistPath);

                                // skip if no puzzle persist path
                                if (!pp.exists()) {
                                    continue;
                                }

                                if (!pp.isDirectory())
                                //noinspection UnnecessaryContinue
                                {
                                    continue;
                                }

                                String puzzlePersistPath = pp.getAbsolutePath();

                                this.restoreStep = 23;

                                // if there are files to copy, copy them to persist path
                                ArrayList<String> filePaths = puzzlesToFiles.get(puzzle.getPuzzleId());

                                if (filePaths != null && filePaths.size() > 0) {
                                    this.restoreStep = 24;

                                    for (String filePath : filePaths) {
                                        File file;

                                        // Takes the last path component, since filePath was built
                                        // as tmpDirectoryPath/fileName.
                                        String[] components = filePath.split("/");
                                        String fileName = components[components.length - 1];

                                        if (fileName.length() <= 0)
                                        //noinspection UnnecessaryContinue
                                        {
                                            continue;
                                        } else if (fileName.contains(GenCloudBackupManager.QUEUE_FILENAME)) {
                                            // queue
                                            String path = String.format("%s/%s", puzzlePersistPath, GenCloudBackupManager.QUEUE_FILENAME);

                                            // The archived name is matched by containment, so
                                            // p7.queue.xml is written as queue.xml in the persist
                                            // directory.
                                            file = new File(path);

                                            GenCloudBackupManager.copyFile(new File(filePath), file);

                                        } else if (fileName.contains(GenCloudBackupManager.SAVE_FILENAME)) {
                                            // save
                                            String path = String.format("%s/%s", puzzlePersistPath, GenCloudBackupManager.SAVE_FILENAME);

                                            file = new File(path);

                                            GenCloudBackupManager.copyFile(new File(filePath), file);

                                            // Only a copied save.xml makes the puzzle reload its
                                            // save; a copied queue.xml does not.
                                            puzzle.updateSave();
                                        }
                                    }

                                    // Recorded even if neither name matched, so this id is left
                                    // out of the second pass below.
                                    puzzlesUpdated.add(puzzle.getPuzzleId());

                                    this.restoreStep = 25;
                                }
                            }

                            this.restoreStep = 26;

                            // Volume progress is recalculated after all of its puzzles are copied,
                            // so the restored saves are counted.
                            volume.calculateProgress();

                            this.restoreStep = 27;
                        }

                        this.restoreStep = 28;

                        Log.i("GenCloudBackupManager::unzipFiles updated puzzles count %d", puzzlesUpdated.size());

                        this.restoreStep = 29;

                        // check if there are some puzzles which were not created yet
                        if (puzzlesUpdated.size() < puzzlesToFiles.size()) {
                            // This pass handles ids that no loaded puzzle took. Their directories
                            // are created with mkdirs and the files copied in, without updateSave,
                            // since there is no puzzle object to call it on.
                            Set<String> keys = puzzlesToFiles.keySet();

                            for (String puzzleId : keys) {
                                if (puzzlesUpdated.contains(puzzleId)) {
                                    continue;
                                }

                                // if there are files to copy, copy them to persist path
                                ArrayList<String> filePaths = puzzlesToFiles.get(puzzleId);

                                if (filePaths != null) {
                                    this.restoreStep = 30;

                                    for (String filePath : filePaths) {
                                        // The persist path is resolved again for every file. If it
                                        // exists but is not a directory, or cannot be created,
                                        // only that file is skipped.
                                        String persistPath = GenVolumesManager.getSharedManager().getPuzzlePersistPath(puzzleId);

                                        File pp = new File(persistPath);

                                        // skip if the persist path is not a directory and cannot be created
                                        if (pp.exists() == true) {
                                            if (!pp.isDirectory()) {
                                                continue;
                                            }
                                        } else {
                                            boolean isDirCreated = pp.mkdirs();

                                            if (!isDirCreated) {
                                                continue;
                                            }
                                        }

                                        File file;

                                        String[] components = filePath.split("/");
                                        String fileName = components[components.length - 1];

                                        if (fileName.length() <= 0) {
                                            continue;
                                        } else if (fileName.contains(GenCloudBackupManager.QUEUE_FILENAME)) {
                                            // queue
                                            String path = String.format("%s/%s", persistPath, GenCloudBackupManager.QUEUE_FILENAME);

                                            file = new File(path);

                                            GenCloudBackupManager.copyFile(new File(filePath), file);

                                        } else if (fileName.contains(GenCloudBackupManager.SAVE_FILENAME)) {
                                            // save
                                            String path = String.format("%s/%s", persistPath, GenCloudBackupManager.SAVE_FILENAME);

                                            file = new File(path);

                                            GenCloudBackupManager.copyFile(new File(filePath), file);
                                        }
                                    }
                                }
                            }

                            this.restoreStep = 31;

                            Log.i("GenCloudBackupManager::unzipFiles created puzzles count %d", 0);
                        }

                        this.restoreStep = 32;

                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            public void run() {
                                GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
                            }
                        });

                        this.restoreStep = 33;
                    }

                    // Reached whenever unzipping succeeded and the directory could be listed,
                    // whether or not any puzzle matched.
                    status = GenCloudBackupManagerErrors.Success;
                    this.restoreStep = 34;
                }
            }
        } catch (Exception e) {
            Log.e("GenCloudBackupManager::unzipFileData exception %s", e.getMessage());
        }

        return status;
    }

    /**
     * Defaults to Long.MAX_VALUE, which keeps performTimedActions from starting an auto backup
     * until an interval is set.
     */
    public long getAutoBackupInterval() {
        final SharedPreferences sp = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Activity.MODE_PRIVATE);

        return sp.getLong(AUTO_BACKUP_INTERVAL, Long.MAX_VALUE);
    }

    public void setAutoBackupInterval(long interval) {
        SharedPreferences.Editor spEditor = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Activity.MODE_PRIVATE).edit();

        spEditor.putLong(AUTO_BACKUP_INTERVAL, interval);
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        spEditor.apply();
    }

    /**
     * Defaults to 0, so once an interval no larger than the current time in seconds is set, the
     * next check starts a backup immediately.
     */
    public long getAutoBackupLastTime() {
        final SharedPreferences sp = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Activity.MODE_PRIVATE);

        return sp.getLong(AUTO_BACKUP_TIME, 0);
    }

    /**
     * Called only after a successful auto backup, with the time the check passed.
     */
    public void setAutoBackupLastTime(long time) {
        SharedPreferences.Editor spEditor = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Activity.MODE_PRIVATE).edit();

        spEditor.putLong(AUTO_BACKUP_TIME, time);
        spEditor.apply();
    }

    /**
     * Stored in the same preferences file as the other auto-backup values; defaults to 0.
     */
    public long getAutoBackupSuggestTime() {
        final SharedPreferences sp = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Activity.MODE_PRIVATE);

        return sp.getLong(AUTO_BACKUP_SUGGEST_TIME, 0);
    }

    public void setAutoBackupSuggestTime(long time) {
        SharedPreferences.Editor spEditor = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Activity.MODE_PRIVATE).edit();

        spEditor.putLong(AUTO_BACKUP_SUGGEST_TIME, time);
        spEditor.apply();
    }
}
