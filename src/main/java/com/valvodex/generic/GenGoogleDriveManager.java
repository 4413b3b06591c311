/*
 * Keeps one shared connection to the signed-in user's Google Drive app-data folder and uses it to
 * list, upload, download and delete backup files on background AsyncTasks. getSharedManager
 * creates the singleton and rebuilds the Drive service from the last Google Sign-In account.
 * Otherwise an activity calls displayChooseAccountsAndSignInDialogFromActivity and forwards each
 * result to handleSignInResult, which may start a second sign-in screen before setupDriveServices
 * builds driveService and reports through the callback. When a Drive call throws
 * UserRecoverableAuthIOException, its intent is stored in permissionsIntent for
 * displayPermissionsDialogFromActivity, and handlePermissionsResult clears it. isDialogShowing
 * blocks a second picker or permissions screen while one is pending, and cancelUploadOrDownload
 * cancels whichever tasks are stored.
 */
package com.valvodex.generic;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class GenGoogleDriveManager {
    /**
     * Receives true when driveService exists at the end of a sign-in or permission flow, false
     * otherwise.
     */
    interface SigninCompletionCallback{
        void onComplete(Boolean success);
    }
    /**
     * The message is a localized string chosen by each operation; progress is a fraction that the
     * tasks below publish between 0.01 and 1.0.
     */
    interface TaskProgressCallback{
        void onProgress(String message, float progress);
    }
    /**
     * backupItemInfo is null whenever the upload did not return a created file; status then says
     * why.
     */
    interface UploadCompletionCallback{
        void onComplete(GenCloudBackupItem backupItemInfo, GenCloudBackupManagerErrors status);
    }
    /**
     * backupItemsInfo is null on any failure and holds every file in the app-data folder on
     * success.
     */
    interface BackupsCompletionCallback{
        void onComplete(ArrayList<GenCloudBackupItem> backupItemsInfo, GenCloudBackupManagerErrors status);
    }
    /**
     * backupFile is null on failure; on success it points at the local file the download
     * overwrote.
     */
    interface DownloadCompletionCallback{
        void onComplete(File backupFile, GenCloudBackupManagerErrors status);
    }
    /**
     * Gets only a status, because the delete task's Boolean result is not passed on.
     */
    interface DeletionCompletionCallback{
        void onComplete(GenCloudBackupManagerErrors status);
    }

    // manager protocol variables
    private TaskProgressCallback uploadProgressBlock = null;
    /**
     * onPostExecute reads these fields rather than values captured per task. If a second operation
     * of the same kind starts before the first finishes, the first task's result goes to the newer
     * callbacks.
     */
    private UploadCompletionCallback uploadCompletionBlock = null;
    private TaskProgressCallback retrieveProgressBlock = null;
    private BackupsCompletionCallback retrieveCompletionBlock = null;
    private TaskProgressCallback downloadProgressBlock = null;
    private DownloadCompletionCallback downloadCompletionBlock = null;
    private TaskProgressCallback deleteProgressBlock = null;
    private DeletionCompletionCallback deleteCompletionBlock = null;
    /**
     * Task handles are kept only so that cancelUploadOrDownload can cancel them; each new call
     * replaces the stored handle.
     */
    private AsyncTask<String, Float, ArrayList<GenCloudBackupItem>> retrieveAsyncRequest = null;
    private AsyncTask<String, Float, GenCloudBackupItem> uploadAsyncRequest = null;
    private AsyncTask<String, Float, Boolean> deleteAsyncRequest = null;
    private AsyncTask<String, Float, File> downloadAsyncRequest = null;

    /**
     * Set from the cached or newly signed-in Google account. Failed sign-ins do not clear it.
     */
    private String userAccountEmail = null;
    /**
     * Stays null until an account has been signed in. isReady and
     * displayPermissionsDialogFromActivity check it, but the background tasks use it directly, so
     * callers check isReady first.
     */
    private Drive driveService = null;
    /**
     * Created lazily by getSharedManager on first use.
     */
    private static GenGoogleDriveManager sharedManager = null;
    /**
     * Set to true when the account picker or the permissions screen is launched. It is cleared
     * only once setupDriveServices or handlePermissionsResult has finished reporting, which is
     * after the user dismisses the error alert if one is shown.
     */
    private boolean isDialogShowing = false;
    /**
     * The request code of the pending account picker. It is reused to launch the second sign-in
     * screen so that its result reaches the same handler. setupDriveServices resets it to -1.
     */
    private int chooseAccountRequestCode = -1;
    /**
     * 1024 * 256 = 262144 bytes. Uploads use the larger of this and
     * MediaHttpUploader.MINIMUM_CHUNK_SIZE; downloads use the smaller.
     */
    private int chunkSize = 1024 * 256; // 256k

    /**
     * Recovery intent taken from the last UserRecoverableAuthIOException thrown by any task. It
     * stays null until such a failure and is cleared by handlePermissionsResult.
     */
    private Intent permissionsIntent = null;

    /**
     * Private, so instances come only from getSharedManager.
     */
    private GenGoogleDriveManager() {}

    public boolean getIsDialogShowing() { return isDialogShowing; }

    /**
     * The first call also runs init, which may build the Drive service at once from the cached
     * sign-in, with no callback and no alert.
     */
    public static GenGoogleDriveManager getSharedManager(){
        if (null == sharedManager)
        {
            sharedManager = new GenGoogleDriveManager();
            sharedManager.init();
        }
        return sharedManager;
    }
    /**
     * If Google Sign-In has no cached account, driveService stays null and isReady returns false
     * until the user signs in through the picker flow.
     */
    private void init(){
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(GenericApplication.getAppContext());
        if (null != lastAccount){
            // an account was already selected, connect to it
            Account account = lastAccount.getAccount();
            if (null != account ){
                userAccountEmail = lastAccount.getEmail();
                // A null callback with code -1 means setupDriveServices shows no alert and only
                // clears isDialogShowing.
                setupDriveServices(account, null, -1);
            }
        }
    }

    /**
     * There are two ways to build the service. With an account, a credential is built for the
     * DRIVE_APPDATA scope with 30-second timeouts. Without one, the last cached sign-in is used
     * without those timeouts, and the alert is suppressed if it succeeds. driveService is never
     * reset to null, so a service built earlier survives a failed sign-in and the callback still
     * reports true. Example: CANCELED with no cached account and no earlier service gives no alert
     * and onComplete(false).
     */
    private void setupDriveServices(Account account, final SigninCompletionCallback callback, int errorCode){
        boolean showErrorAlert = true;
        // The picker flow that used the request code ends here, whatever the outcome.
        chooseAccountRequestCode = -1;
        // a cancelled sign in shows no error alert
        if (errorCode == GoogleSignInStatusCodes.CANCELED){
            showErrorAlert = false;
        }

        // A non-null account arrives only from a successful sign-in Task in handleSignInResult.
        if (null != account) {
            // build a new GoogleAccountCredential
            final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(GenericApplication.getAppContext(),
                    Collections.singleton(DriveScopes.DRIVE_APPDATA));
            credential.setSelectedAccount(account);
            // build a new drive service
            driveService = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    credential)
                    .setHttpRequestInitializer(new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest request) throws IOException {
                            // setHttpRequestInitializer replaces the credential as the service's
                            // initializer, so the credential must be applied here or requests
                            // would be sent without OAuth headers.
                            credential.initialize(request);
                            // request connect timeout
                            request.setConnectTimeout(30 * 1000);
                            // request read timeout
                            request.setReadTimeout(30 * 1000);
                        }
                    })
                    .build();
        }
        else {
            // This fallback is used for cancels and errors, where no account was passed in.
            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(GenericApplication.getAppContext());
            if (null != lastSignedInAccount) {
                Account signedInAccount = lastSignedInAccount.getAccount();
                // request signed in successful
                if (null != signedInAccount) {
                    // fetch account name
                    userAccountEmail = lastSignedInAccount.getEmail();
                    // build a new GoogleAccountCredential
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(GenericApplication.getAppContext(),
                            Collections.singleton(DriveScopes.DRIVE_APPDATA));
                    credential.setSelectedAccount(signedInAccount);
                    // build a new drive service
                    driveService = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            credential)
                            .build();
                    // A usable cached account counts as success, so a failed or cancelled picker
                    // still reports true without an alert.
                    showErrorAlert = false;
                }
            }
        }

        if (null != callback) {
            // The alert appears only when a callback exists, the error was not a cancel and no
            // service exists. A network error gets its own message; any other code is formatted
            // into the failure template.
            if (showErrorAlert && (null == driveService)) { // an error occurred while constructing the drive service, show a message to user
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GenericApplication.getCurrentActivity());
                String alertMessageTemplate = GenericApplication.getAppContext().getResources().getString(R.string.GenGoogleDriveSigninFailureAlertDescription);
                String alertMessage = (errorCode == GoogleSignInStatusCodes.NETWORK_ERROR) ? GenericApplication.getAppContext().getString(R.string.GenRestoreViewNetworkErrorMessage) : String.format(alertMessageTemplate,errorCode);
                alertDialogBuilder.setTitle(R.string.GenErrorAlertTitle)
                        .setMessage(alertMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.GenButtonTitleOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback is deferred until the alert is dismissed, and
                                // isDialogShowing stays true until then, so no new picker can open
                                // meanwhile.
                                isDialogShowing = false;
                                callback.onComplete((null != driveService));
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                isDialogShowing = false;
                callback.onComplete((null != driveService));
            }
        } else {
            // With no callback (the init path) there is nobody to notify, so only the flag is
            // cleared.
            isDialogShowing = false;
        }
    }

    /**
     * Only shows that a service object was built. An expired or missing Drive grant shows up later
     * as InsufficientPermissions from a task.
     */
    public boolean isReady(){
        return null != driveService;
    }

    public String getUserAccountEmail() {
        return userAccountEmail;
    }

    /**
     * Returns false without launching anything while another screen is pending. On API 23 and
     * later it uses the framework AccountManager chooser, and on older versions the Play Services
     * AccountPicker. Both are limited to "com.google" accounts and preselect the current one. The
     * caller must pass the activity result, with the same request code, to handleSignInResult.
     */
    public boolean displayChooseAccountsAndSignInDialogFromActivity(Activity activity, int actionRequestCode) {

        if (isDialogShowing){
            return false;
        }
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(GenericApplication.getAppContext());
        Account currectAccount = (null != lastSignedInAccount) ? lastSignedInAccount.getAccount() : null;
        Intent pickerIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pickerIntent = AccountManager.newChooseAccountIntent(currectAccount, null, new String[]{"com.google"}, null, null, null, null);
        } else {
            pickerIntent = AccountPicker.newChooseAccountIntent(currectAccount, null, new String[]{"com.google"}, true, null, null, null, null);
            // These extras are read only by the Play Services picker used on older versions.
            pickerIntent.putExtra("overrideTheme", 1);
            pickerIntent.putExtra("overrideCustomTheme", 0);
        }

        activity.startActivityForResult(pickerIntent, actionRequestCode);
        // The flag and the code are stored after launching. handleSignInResult needs the code to
        // relaunch the sign-in screen.
        isDialogShowing = true;
        chooseAccountRequestCode = actionRequestCode;
        return true;
    }

    /**
     * Launching needs three things: no pending screen, a built service, and a recovery intent
     * stored by an earlier failed Drive call. Without any of them it returns false. The result
     * belongs in handlePermissionsResult.
     */
    public boolean displayPermissionsDialogFromActivity(Activity activity, int actionRequestCode) {

        if (isDialogShowing){
            return false;
        }

        if (null == driveService){
            return false;
        }

        if (null == permissionsIntent){
            return false;
        }

        activity.startActivityForResult(permissionsIntent, actionRequestCode);
        isDialogShowing = true;
        return true;
    }

    /**
     * A normal sign-in reaches this method twice. The picker's result carries "authAccount" and
     * starts Google Sign-In for that account, then returns without calling back. The sign-in
     * screen's result is then resolved through getSignedInAccountFromIntent. A null intent is
     * treated as a cancel.
     */
    public void handleSignInResult(Intent resultIntent, int resultCode, SigninCompletionCallback callback){

        if (null == resultIntent) {
            // result cancelled
            setupDriveServices(null, callback, GoogleSignInStatusCodes.CANCELED);
            return;
        }
        // A cancelled result that still has an intent skips the relaunch and goes to the Task
        // below, whose failure leads to setupDriveServices with the error's status code.
        if (resultCode != Activity.RESULT_CANCELED) {
            Bundle signInIntentExtras = resultIntent.getExtras();
            // an account was picked, sign in with it
            if (null != signInIntentExtras && signInIntentExtras.keySet().contains("authAccount")) {
                // run the sign in request again
                String selectedAccountName = resultIntent.getStringExtra("authAccount");
                // Asking for the DRIVE_APPDATA scope and the email here lets the later credential
                // reach the app-data folder and lets getEmail return a value. setAccountName
                // selects the picked account for the sign-in.
                GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                        .requestEmail()
                        .setAccountName(selectedAccountName)
                        .build();

                GoogleSignInClient signInClient = GoogleSignIn.getClient(GenericApplication.getAppContext(), signInOptions);
                // No activity is passed in, so the current one starts the screen. Reusing
                // chooseAccountRequestCode routes the result back into this method.
                GenericApplication.getCurrentActivity().startActivityForResult(signInClient.getSignInIntent(), chooseAccountRequestCode);
                return;
            }
        }


        GoogleSignIn.getSignedInAccountFromIntent(resultIntent)
                .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        try {
                            // getResult throws ApiException on failure. The catch passes its
                            // status code on so that setupDriveServices can pick the alert text,
                            // or show none for CANCELED.
                            GoogleSignInAccount signInAccount = task.getResult(ApiException.class);
                            if (null != signInAccount) {
                                // fetch account name
                                userAccountEmail = signInAccount.getEmail();
                                Account account = signInAccount.getAccount();
                                // 0 is used as the success code. A missing account becomes ERROR,
                                // so the alert is shown if no service can be built.
                                setupDriveServices(account, callback,((null != account) ? 0 : GoogleSignInStatusCodes.ERROR));
                            } else {
                                // request signed in failed, show a message
                                setupDriveServices(null, callback, GoogleSignInStatusCodes.ERROR);
                            }
                        } catch (ApiException apiException) {
                            int statusCode = apiException.getStatusCode();
                            String statusCodeString = GoogleSignInStatusCodes.getStatusCodeString(statusCode);
                            Log.e("unable to sign in. status code(%d)(%s) exception(%s)",statusCode, statusCodeString, apiException.toString());
                            // handle error, show a message
                            setupDriveServices(null, callback, statusCode);
                        }
                    }
                });
    }


    /**
     * Success needs both a non-null intent and RESULT_OK. On success the callback runs at once;
     * otherwise it runs with false only after the alert is dismissed. Both paths clear
     * permissionsIntent, so the permissions screen cannot be shown again until another Drive call
     * fails with a recoverable auth error.
     */
    public void handlePermissionsResult(Intent resultIntent, int resultCode, SigninCompletionCallback callback){
        boolean success = (null != resultIntent && resultCode == Activity.RESULT_OK);
        if (success) {
            if (null != callback) {
                callback.onComplete(true);
            }
            permissionsIntent = null;
            isDialogShowing = false;
        }
        else{
            // success is false in this branch; the final copy lets the click listener capture it.
            final boolean finalSuccess = success;
            // show an alert indicating the error
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GenericApplication.getCurrentActivity());
            alertDialogBuilder.setTitle(R.string.GenErrorAlertTitle)
                    .setMessage(R.string.GenGoogleDrivePermissionsFailureAlertDescription)
                    .setCancelable(false)
                    .setPositiveButton(R.string.GenButtonTitleOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isDialogShowing = false;
                            permissionsIntent = null;
                            if (null != callback) {
                                callback.onComplete(finalSuccess);
                            }
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }


    /**
     * Lists this device's existing backups, uploads the new file, and deletes those older backups
     * only after the create request returns, so a failed upload leaves them in place. Progress
     * goes 0.01, then 0.1 and 0.2 per listed page, 0.3, 0.4, then the uploader's fraction times
     * 0.7, 1.0 on completion and 0.99 before deletion.
     */
    public void uploadFileWithProgress(File fileToUpload, TaskProgressCallback progressBlock, UploadCompletionCallback completionBlock){

        this.uploadProgressBlock = progressBlock;
        this.uploadCompletionBlock = completionBlock;
        this.uploadAsyncRequest = new AsyncTask<String, Float, GenCloudBackupItem>() {

            // Stays UnableToUpload when the task fails with an exception other than the
            // recoverable auth error.
            private GenCloudBackupManagerErrors status = GenCloudBackupManagerErrors.UnableToUpload;

            @Override
            protected void onPostExecute(GenCloudBackupItem uploadedBackupItemDescription) {
                super.onPostExecute(uploadedBackupItemDescription);
                // invoke the callback
                uploadCompletionBlock.onComplete(uploadedBackupItemDescription, status);
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                super.onProgressUpdate(values);
                if (null != uploadProgressBlock) {
                    uploadProgressBlock.onProgress(
                            GenericApplication.getAppContext().getString(R.string.GenBackupRestoreUploadingMessage),values[0]);
                }
            }

            @Override
            protected GenCloudBackupItem doInBackground(String... strings) {
                try {
                    // Describes this device. Its backupDeviceID selects which existing backups to
                    // replace, and its fileProperties become the new file's appProperties.
                    final GenCloudBackupItem descripeThisFile = new GenCloudBackupItem();
                    publishProgress(0.01f);
                    // get existent backups
                    ArrayList<GenCloudBackupItem> backupItems = new ArrayList<>();
                    String pageToken = null;
                    do {
                        // One page per request. The loop ends when the response carries no
                        // nextPageToken.
                        FileList result = driveService.files().list()
                                .setQ(String.format("'appDataFolder' in parents"))
                                .setSpaces("appDataFolder")
                                .setPageToken(pageToken)
                                .setFields("nextPageToken, files(id, name, size, createdTime, appProperties)")
                                .execute();
                        publishProgress(0.1f);
                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            GenCloudBackupItem backupItem = new GenCloudBackupItem(file);
                            // Only backups whose device ID matches, ignoring case, are collected
                            // for deletion, so backups from other devices are kept.
                            if (descripeThisFile.backupDeviceID.equalsIgnoreCase(backupItem.backupDeviceID)) {
                                backupItems.add(backupItem);
                            }
                        }
                        pageToken = result.getNextPageToken();
                        publishProgress(0.2f);
                    } while (pageToken != null);

                    // Create file metadata for a new file uploaded via the API
                    com.google.api.services.drive.model.File fileMetadata =
                            new com.google.api.services.drive.model.File();
                    // Every upload gets this same name, so backups are told apart by id and
                    // appProperties.
                    fileMetadata.setName("br");
                    // The appDataFolder parent puts the file in the hidden app-data space that the
                    // DRIVE_APPDATA scope grants.
                    fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                    fileMetadata.setMimeType("mimeType='application/octet-stream");
                    fileMetadata.setAppProperties(descripeThisFile.fileProperties());
                    com.google.api.client.util.DateTime googleDataTime = new com.google.api.client.util.DateTime(new Date());
                    fileMetadata.setCreatedTime(googleDataTime);

                    // create the upload file metadata
                    publishProgress(0.3f);
                    // Specify media type and file-path for file
                    FileInputStream fileInputStream = new FileInputStream(fileToUpload);
                    // The explicit length gives the chunked uploader a total size, so getProgress
                    // can report a fraction.
                    InputStreamContent mediaContent = new InputStreamContent(null, fileInputStream);
                    mediaContent.setLength(fileToUpload.length());
                    publishProgress(0.4f);
                    // create the create request
                    Drive.Files.Create createRequest = driveService.files().create(fileMetadata, mediaContent)
                            .setFields("id, name, size, createdTime, appProperties");
                    // track the upload progress
                    UploadProgressListener uploadProgressListener = new UploadProgressListener();
                    // update upload request configuration
                    createRequest.getMediaHttpUploader()
                            .setProgressListener(uploadProgressListener)
                            .setChunkSize(Math.max(chunkSize, MediaHttpUploader.MINIMUM_CHUNK_SIZE));
                    // Create a new file
                    com.google.api.services.drive.model.File file = createRequest.execute();
                    GenCloudBackupItem backupItemDecription = new GenCloudBackupItem(file);

                    publishProgress(0.99f);
                    if (null != file) {
                        status = GenCloudBackupManagerErrors.Success;
                        // delete older backups
                        for (GenCloudBackupItem backupItem : backupItems) {
                            // Deletions run only after the new file exists. If one of them throws,
                            // the catch returns null while status is already Success, so the
                            // caller gets a null item with Success.
                            driveService.files().delete(backupItem.cloudRecordId).execute();
                        }

                        return backupItemDecription;
                    }
                } catch (Exception exception){
                    // Only this exception changes status; its intent feeds
                    // displayPermissionsDialogFromActivity. Other exceptions keep the default
                    // status.
                    if (exception instanceof UserRecoverableAuthIOException){
                        status = GenCloudBackupManagerErrors.InsufficientPermissions;
                        permissionsIntent = ((UserRecoverableAuthIOException)exception).getIntent();
                    }
                    exception.printStackTrace();
                }
                return null;
            }

            // Maps the uploader's fraction onto 0–0.7; for example, a half-sent file reports 0.5 *
            // 0.7 = 0.35.
            class UploadProgressListener implements MediaHttpUploaderProgressListener {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    switch (uploader.getUploadState()) {
                        case MEDIA_IN_PROGRESS: {
                            Float progress = (float)uploader.getProgress();
                            publishProgress((progress * 0.7f));
                            break;
                        }
                        case MEDIA_COMPLETE: {
                            publishProgress(1.0f);
                            break;
                        }
                    }
                }
            }
        };
        // The string argument is unused. AsyncTask.execute queues on the shared serial executor on
        // current Android versions, so tasks started by this class run one after another.
        this.uploadAsyncRequest.execute("");
    }

    /**
     * Returns every file in the app-data folder, from all devices. Progress goes 0.1, then 0.8 and
     * 0.9 for each page, then 0.99.
     */
    public void retrieveBackupsInformationWithProgressBlock(TaskProgressCallback progressBlock, BackupsCompletionCallback completionBlock){

        this.retrieveProgressBlock = progressBlock;
        this.retrieveCompletionBlock = completionBlock;
        this.retrieveAsyncRequest = new AsyncTask<String, Float, ArrayList<GenCloudBackupItem>>() {
            // Stays UnableToDownload when the list fails with an exception other than the
            // recoverable auth error.
            private GenCloudBackupManagerErrors status = GenCloudBackupManagerErrors.UnableToDownload;

            @Override
            protected void onPostExecute(ArrayList<GenCloudBackupItem> backupItems) {
                super.onPostExecute(backupItems);
                // completionBlock is called without a null check, so callers must pass one.
                retrieveCompletionBlock.onComplete(backupItems, status);
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                super.onProgressUpdate(values);
                if (null != retrieveProgressBlock) {
                    retrieveProgressBlock.onProgress(
                            GenericApplication.getAppContext().getString(R.string.GenBackupRestoreRetrieveBackupsInfoProgressMessage),values[0]);
                }
            }

            @Override
            protected ArrayList<GenCloudBackupItem> doInBackground(String... strings) {
                try {
                    ArrayList<GenCloudBackupItem> backupItems = new ArrayList<>();
                    publishProgress(0.1f);
                    String pageToken = null;
                    do {
                        FileList result = driveService.files().list()
                                .setQ(String.format("'appDataFolder' in parents"))
                                .setSpaces("appDataFolder")
                                .setPageToken(pageToken)
                                .setFields("nextPageToken, files(id, name, size, createdTime, appProperties)")
                                .execute();
                        publishProgress(0.8f);
                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            backupItems.add(new GenCloudBackupItem(file));
                        }
                        pageToken = result.getNextPageToken();
                        publishProgress(0.9f);
                    } while (pageToken != null);
                    publishProgress(0.99f);
                    status = GenCloudBackupManagerErrors.Success;
                    return backupItems;
                } catch (Exception exception){
                    if (exception instanceof UserRecoverableAuthIOException){
                        status = GenCloudBackupManagerErrors.InsufficientPermissions;
                        permissionsIntent = ((UserRecoverableAuthIOException)exception).getIntent();
                    }
                    exception.printStackTrace();
                }
                return null;
            }
        };
        this.retrieveAsyncRequest.execute("");
    }

    /**
     * Downloads one file by its Drive id into the app's files directory under the name used for
     * uploads, replacing any earlier copy, and reports the downloader's fraction directly as
     * progress.
     */
    public void downloadBackupWithProgressBlock(String fileId, TaskProgressCallback progressBlock, DownloadCompletionCallback completionBlock){
        Log.i("GenGoogleDriveManager::downloadBackupWithProgressBlock BEGIN");
        this.downloadProgressBlock = progressBlock;
        this.downloadCompletionBlock = completionBlock;
        this.downloadAsyncRequest = new AsyncTask<String, Float, File>() {
            private GenCloudBackupManagerErrors status = GenCloudBackupManagerErrors.UnableToDownload;

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                downloadCompletionBlock.onComplete(file, status);
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                super.onProgressUpdate(values);
                if (null != downloadProgressBlock) {
                    downloadProgressBlock.onProgress(
                            GenericApplication.getAppContext().getString(R.string.GenBackupRestoreDownloadingMessage),values[0]);
                }
            }

            class DownloadProgressListener implements MediaHttpDownloaderProgressListener {
                @Override
                public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                    switch (downloader.getDownloadState()) {
                        case MEDIA_IN_PROGRESS: {
                            Float progress = (float)downloader.getProgress();
                            Log.i("GenGoogleDriveManager::downloadBackupWithProgressBlock downloader progress %f", progress);
                            publishProgress(progress);
                            break;
                        }
                        case MEDIA_COMPLETE: {
                            publishProgress(1.0f);
                            break;
                        }
                    }
                }
            }

            @Override
            protected File doInBackground(String... strings) {
                try {
                    Log.i("GenGoogleDriveManager::downloadBackupWithProgressBlock downloading");
                    // A positive priority is below the Android default of 0, so this worker yields
                    // to the UI thread.
                    android.os.Process.setThreadPriority(1);
                    publishProgress(0.1f);
                    // request download
                    Drive.Files.Get downloadRequest = driveService.files().get(fileId);
                    DownloadProgressListener downloadProgressListener = new DownloadProgressListener();
                    downloadRequest.getMediaHttpDownloader()
                            .setProgressListener(downloadProgressListener)
                            .setChunkSize(Math.min(chunkSize, MediaHttpUploader.MINIMUM_CHUNK_SIZE));
                    // Opening with append set to false truncates any earlier download before new
                    // bytes arrive.
                    OutputStream outputStream = new FileOutputStream(
                            String.format("%s/%s",GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), "br"),
                            false);

                    // Blocks until all content has been streamed into outputStream, with
                    // DownloadProgressListener publishing progress along the way.
                    downloadRequest.executeMediaAndDownloadTo(outputStream);

                    // A File for the same path written above, returned to the completion callback.
                    File downloadedFile = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), "br");
                    publishProgress(1.0f);
                    status = GenCloudBackupManagerErrors.Success;
                    Log.i("GenGoogleDriveManager::downloadBackupWithProgressBlock downloading COMPLETE");
                    return downloadedFile;
                } catch (Exception exception){
                    if (exception instanceof UserRecoverableAuthIOException){
                        status = GenCloudBackupManagerErrors.InsufficientPermissions;
                        permissionsIntent = ((UserRecoverableAuthIOException)exception).getIntent();
                    }
                    exception.printStackTrace();
                }
                return null;
            }
        };
        this.downloadAsyncRequest.execute("");
        Log.i("GenGoogleDriveManager::downloadBackupWithProgressBlock END");
    }

    /**
     * Deletes one Drive file by id. The Boolean result only marks the outcome; the callback gets
     * status alone, which starts as UnableToDelete.
     */
    public void deleteBackupWithProgressBlock(String fileId, TaskProgressCallback progressBlock, DeletionCompletionCallback completionBlock){

        this.deleteProgressBlock = progressBlock;
        this.deleteCompletionBlock = completionBlock;
        this.deleteAsyncRequest = new AsyncTask<String, Float, Boolean>() {
            private GenCloudBackupManagerErrors status = GenCloudBackupManagerErrors.UnableToDelete;

            @Override
            protected void onPostExecute(Boolean succeeded) {
                super.onPostExecute(succeeded);
                deleteCompletionBlock.onComplete(status);
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                super.onProgressUpdate(values);
                if (null != deleteProgressBlock) {
                    deleteProgressBlock.onProgress(
                            GenericApplication.getAppContext().getString(R.string.GenBackupRestoreDeletingMessage),values[0]);
                }
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                try
                {
                    publishProgress(0.1f);
                    // Blocks until Drive answers. An unknown id or a network failure ends in the
                    // catch below.
                    driveService.files().delete(fileId).execute();
                    publishProgress(0.99f);
                    status = GenCloudBackupManagerErrors.Success;
                    return true;
                } catch (Exception exception) {
                    if (exception instanceof UserRecoverableAuthIOException){
                        status = GenCloudBackupManagerErrors.InsufficientPermissions;
                        permissionsIntent = ((UserRecoverableAuthIOException)exception).getIntent();
                    }
                    exception.printStackTrace();
                    return false;
                }
            }
        };
        this.deleteAsyncRequest.execute("");
    }

    /**
     * Cancels whichever tasks are stored, interrupting their threads. A cancelled AsyncTask calls
     * onCancelled instead of onPostExecute, so no completion callback fires for it. A Drive
     * request already in progress may still finish on the server.
     */
    public void cancelUploadOrDownload(){
        if (null != retrieveAsyncRequest){
            retrieveAsyncRequest.cancel(true);
            retrieveAsyncRequest = null;
        }
        if (null != uploadAsyncRequest){
            uploadAsyncRequest.cancel(true);
            uploadAsyncRequest = null;
        }
        if (null != deleteAsyncRequest){
            deleteAsyncRequest.cancel(true);
            deleteAsyncRequest = null;
        }
        if (null != downloadAsyncRequest){
            downloadAsyncRequest.cancel(true);
            downloadAsyncRequest = null;
        }
    }

}
