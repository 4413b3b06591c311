/*
 * Android backup agent that registers two helpers: one for four named SharedPreferences files, the
 * last named after the app's family name, and a GenFileBackupHelper for files under the private
 * files directory. onCreate builds the file list by walking that directory and keeping paths that
 * contain a name from filesToBack and none from filesToExclude. Those paths are then made relative
 * to the files directory.
 */
package com.valvodex.generic;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import java.io.File;
import java.util.ArrayList;

public class GenBackupManager extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "conceptisprefs";
    // A key to uniquely identify the folder backup data
    static final String FILES_BACKUP_KEY = "conceptisfiles";

    /**
     * Filled by listFileTree during getListForBackup and cleared first, so each onCreate starts
     * fresh.
     */
    ArrayList<String> fileTree = new ArrayList<>();
    // List of inclusions
    String[] filesToBack = new String[3];
    // List of exclusions
    String[] filesToExclude = new String[0];

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        filesToBack[0] = "save.xml";
        filesToBack[1] = "volume.dat";
        filesToBack[2] = "library.dat";

        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
                this,
                "config", "Library", "Cocos2dxPrefsFile", GenAppUtils.getFamilyName());
        addHelper(PREFS_BACKUP_KEY, helper);

        String[] filesWithFullPath = getListForBackup();
        GenFileBackupHelper fileHelper = new GenFileBackupHelper(this, filesWithFullPath);
        addHelper(FILES_BACKUP_KEY, fileHelper);
        return;
    }

    private String[] getListForBackup() {
        File rootDir = GenericApplication.getAppContext().getFilesDir().getAbsoluteFile();
        String shortRootDir = rootDir.getName();
        fileTree.clear();
        listFileTree(rootDir);
        // With no match, the root's own absolute path is listed. A one-entry list, whether this
        // fallback or a single match, keeps its absolute path, because trimming only runs for two
        // or more entries.
        if (fileTree.size() == 0) fileTree.add(rootDir.getAbsolutePath());

        String[] arrJson = new String[fileTree.size()];
        String[] arrResult = fileTree.toArray(arrJson);
        if (arrResult.length > 1) {
            int shortRootDirLength = shortRootDir.length();
            // Cut point just past "<root name>/" in the first entry, applied to every entry since
            // all lie under the same root: with root ".../files", ".../files/save.xml" becomes
            // "save.xml".
            int pos = arrResult[0].indexOf(shortRootDir) + shortRootDirLength + 1;
            for (int i = 0; i < arrResult.length; i++) {
                arrResult[i] = arrResult[i].substring(pos, arrResult[i].length());
            }
        }
        return arrResult;
    }

    private void listFileTree(File rootDir) {
        String expPath = rootDir.getAbsolutePath();
        if (isForBackup(expPath) && !isForExclude(expPath)) fileTree.add(expPath);
        if (rootDir.isFile()) return;
        File[] files = rootDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            listFileTree(file);
        }
    }

    /**
     * Matches a substring anywhere in the path, so a directory whose name contains "save.xml" also
     * counts. filesToExclude is empty, so isForExclude returns false for every path.
     */
    private Boolean isForBackup(String aPath) {
        Boolean result = false;
        for (int i = 0; i < filesToBack.length; i++) {
            if (aPath.indexOf(filesToBack[i]) != -1) {
                result = true;
                break;
            }
        }
        return result;
    }

    private Boolean isForExclude(String aPath) {
        Boolean result = false;
        for (int i = 0; i < filesToExclude.length; i++) {
            if (aPath.indexOf(filesToExclude[i]) != -1) {
                result = true;
                break;
            }
        }
        return result;
    }
}
