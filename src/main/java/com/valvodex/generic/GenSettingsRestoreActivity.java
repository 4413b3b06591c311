/*
 * Runs the settings screen's two restore flows as a chain of stages, with the flow the user
 * started held in userAction. The purchases button syncs the catalog and then downloads any
 * volumes still missing. The progress button first fetches the cloud backup list and lets the user
 * pick a backup in a separate activity. It then runs the same sync and download stages before
 * restoring the chosen backup. Stages hand off through notification-center observers and manager
 * callbacks, each calling restoreAction with the next stage, and one progress dialog spans them
 * all. Runs end in completedWithSuccess, which shows an alert or a sign-in or permissions prompt
 * and, in most cases, resets the state so a new run can start.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Map;

public class GenSettingsRestoreActivity extends GenManageAccountsActivity {

    /**
     * Stages of a run. The ordinals also act as stage counts in the progress math: 2 for
     * DownloadVolumes (sync plus downloads) and 3 for RestoreProgress (sync, downloads, restore).
     * Each stage so fills a half or a third of the dialog's 0–100 bar, and reordering the
     * constants changes those fractions.
     */
    private enum RestoreAction {
        kActionNone,
        kActionRestorePurchases,
        kActionDownloadVolumes,
        kActionRestoreProgress
    }

    /**
     * Created in the catalog-sync stage and reused by the later stages. completedWithSuccess hides
     * it and sets it back to null, so each run builds a fresh one, and callbacks that fire
     * afterwards must check for null.
     */
    private GenProgressDialog restoreProgressDialog = null;

    /**
     * The flow the user started, not the stage now running: DownloadVolumes for the purchases
     * button, RestoreProgress for the progress button, None when idle. Both buttons are ignored
     * unless it is None, and the stage handlers read it to decide whether to stop or chain on.
     */
    private RestoreAction userAction;
    /**
     * Id of the backup picked in the list activity. While it is null, the RestoreProgress action
     * fetches the backup list instead of restoring.
     */
    private String selectedBackupRecordId;

    /**
     * Request codes that let onActivityResult tell apart the backup chooser, the sign-in dialog
     * and the permissions dialog.
     */
    private static final int REQUEST_BACKUP_SELECTION = 1;
    private static final int REQUEST_CODE_SIGN_IN = 2;
    private static final int REQUEST_PERMISSIONS = 4;

    /**
     * Ids of volumes still to download. The head is always the one requested next, and entries
     * leave the list as success notifications arrive.
     */
    private ArrayList<String> missingVolumes;
    /**
     * Length of missingVolumes when the download stage began, kept as the denominator for download
     * progress.
     */
    private int missingVolumesCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start idle, with no backup chosen, so the first button press is accepted.
        userAction = RestoreAction.kActionNone;
        selectedBackupRecordId = null;

        // These inherited layout fields are set ahead of super.onCreate, and the views looked up
        // just after it must come from the restore layout.
        contentViewLayoutId = R.layout.activity_settings_restore_view;
        customActionBarLayoutId = R.layout.activity_settings_restore_action_bar;

        super.onCreate(savedInstanceState);

        Button progressRestoreButton = (Button) findViewById(R.id.progressRestoreButton);
        // Index 2 of the relative compound drawables is the end drawable, so the layout must give
        // this button one or the next line fails on null.
        Drawable progessRestoreButtonDrawable = progressRestoreButton.getCompoundDrawablesRelative()[2];
        // SRC_IN repaints the icon in this fixed ARGB color while keeping its shape from its own
        // alpha.
        progessRestoreButtonDrawable.setColorFilter(0xFFD8D8D6, PorterDuff.Mode.SRC_IN);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressRestoreIndicatorView);
        // The spinner stays hidden until a backup list fetch starts.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dlg_menu, menu);
        // The shared dialog menu's done item is relabelled as a close button for this screen.
        menu.findItem(R.id.button_done).setTitle(R.string.GenButtonTitleClose);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen. When a caller class is recorded, CLEAR_TOP brings that
        // activity forward and closes those above it if it is already in the task; otherwise this
        // screen just finishes.
        if (GenSettingsActivity.classCaller != null) {
            Intent intent = new Intent(GenSettingsRestoreActivity.this, GenSettingsActivity.classCaller);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            finish();
        }
        // Slides the screen down, the reverse of how a modal screen enters.
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
        return true;
    }

    @Override
    public void onUpPressed(View view) {
        finish();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    public void restorePurchasesButtonAction(View view) {
        // Ignored while a run is active. userAction becomes DownloadVolumes, not RestorePurchases,
        // so the sync stage chains into the download stage and the run ends there with the volumes
        // message; the progress bar is split into halves.
        if (userAction == RestoreAction.kActionNone) {
            userAction = RestoreAction.kActionDownloadVolumes;
            restoreAction(RestoreAction.kActionRestorePurchases);
        }
    }

    public void restoreProgressButtonAction(View view) {
        if (userAction == RestoreAction.kActionNone) {
            // Clearing the id makes restoreAction begin by fetching the backup list; the catalog
            // sync only starts once the user has picked a backup.
            selectedBackupRecordId = null;
            userAction = RestoreAction.kActionRestoreProgress;
            restoreAction(RestoreAction.kActionRestoreProgress);
        }
    }

    /**
     * Starts one stage. The stage's callbacks or observers either call back in with the next stage
     * or end the run through completedWithSuccess.
     */
    private void restoreAction(RestoreAction action) {
        // Progress restore without a chosen backup means the list must be fetched first; this
        // branch shows only the spinner, not the progress dialog.
        if (action == RestoreAction.kActionRestoreProgress && selectedBackupRecordId == null) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressRestoreIndicatorView);
            progressBar.setVisibility(View.VISIBLE);

            // First need to retrieve backups _before_ starting restore
            GenCloudBackupManager.getSharedManager().retrieveBackupInformationWithProgress(
                    new GenCloudBackupManager.TaskProgressCallback() {
                        // Fetch progress is ignored here, because the indeterminate spinner is the
                        // only feedback during the fetch.
                        @Override
                        public void onProgress(String status, float progress) {

                        }
                    }, new GenCloudBackupManager.BackupsCompletionCallback() {
                        @Override
                        public void onComplete(ArrayList<GenCloudBackupItem> items, GenCloudBackupManagerErrors error) {
                            // The manager is cleaned up once the list has been handled; the
                            // restore stage later runs as a separate task.
                            retrievedBackups(items, error);
                            GenCloudBackupManager.getSharedManager().cleanup();
                        }
                    }
            );
        } else if (action == RestoreAction.kActionRestorePurchases) {
            // A dialog left over from an earlier stage is kept, so the bar continues rather than
            // restarting.
            if (restoreProgressDialog == null) {
                restoreProgressDialog = new GenProgressDialog(this);
                restoreProgressDialog.setProgressStyle(1);
                // The bar works in percent; each stage maps its own 0..1 progress onto its slice
                // of 0–100.
                restoreProgressDialog.setMax(100);
                restoreProgressDialog.setMessage(GenericApplication.getAppContext().getString(R.string.GenRestoreViewTaskRestorePurchases));
            }

            // add observer for success and error and progress
            GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onRestorePurchasesSuccess);
            // All three observers are registered before the sync starts so that notifications from
            // it reach them. The success and failure observers remove all three again.
            GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, onRestorePurchasesFailure);
            GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateProgress", null, onRestorePurchasesProgress);

            // sync catalog and restore purchase
            GenInAppPurchaseManager.getSharedManager().synchronizeCatalog(true);

        } else if (action == RestoreAction.kActionDownloadVolumes) {
            // add obsrvers for success and error
            GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onProductDownloadSuccess);
            GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onProductDownloadFailure);

            // find missing volumes and download them
            ArrayList<GenVolumesManager.Volume> volumes = GenVolumesManager.getSharedManager().getFamily().getVolumes();
            // A volume counts as missing only by its getIsMissing flag after the sync; only its id
            // is kept.
            missingVolumes = new ArrayList<String>();
            for (GenVolumesManager.Volume volume : volumes) {
                if (volume.getIsMissing()) {
                    missingVolumes.add(volume.getVolumeId());
                }
            }

            // Captured once, so the progress fraction shrinks as ids are removed. For example, 4
            // missing ids start the stage at 0 done.
            missingVolumesCount = missingVolumes.size();

            // With an empty list this goes straight to the end of the stage.
            downloadNextMissingVolume();

        } else if (action == RestoreAction.kActionRestoreProgress) {
            // do restore, when complete
            GenCloudBackupManager.getSharedManager().restoreBackupWithProgress(
                    selectedBackupRecordId,
                    new GenCloudBackupManager.TaskProgressCallback() {
                        @Override
                        public void onProgress(String status, float progress) {
                            if (restoreProgressDialog != null) {
                                restoreProgressDialog.setMessage(status);
                                // Restore fills the last third of the bar: progress 0.5 gives 100
                                // × (0.1665 + 0.667) ≈ 83.
                                restoreProgressDialog.setProgress((int) (100 * (progress * 1 * .333f + .667f)));
                                if (!restoreProgressDialog.isShowing())
                                    restoreProgressDialog.show();
                            }
                        }
                    }, new GenCloudBackupManager.RestoreCompletionCallback() {
                        @Override
                        public void onComplete(GenCloudBackupManagerErrors error) {
                            // On failure, the error message for this string id is formatted with
                            // the manager's current restore step.
                            completedWithSuccess(error, R.string.GenRestoreViewProgressErrorMessage, R.string.GenRestoreViewProgressSuccessMessage);
                        }
                    }
            );
        } else {
            // Reached only with kActionNone, which no stage should request, so it is reported as
            // an internal error.
            completedWithSuccess(GenCloudBackupManagerErrors.InternalError, R.string.GenRestoreViewProgressErrorMessage, 0);
        }
    }

    /**
     * Only the head of the list is requested. The success handler removes the finished id and
     * calls back here, so downloads run one at a time.
     */
    private void downloadNextMissingVolume() {
        if (missingVolumes.size() == 0) {
            handleOnProductDownloadSuccess(null);
        } else {
            GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(missingVolumes.get(0), this);
        }
    }

    private GenNotificationCenter.Observer onProductDownloadSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            handleOnProductDownloadSuccess(notification);
        }
    };

    /**
     * Handles both a real download notification and a direct call with null, which comes from an
     * empty list and has nothing to remove.
     */
    private void handleOnProductDownloadSuccess(GenNotificationCenter.Notification notification) {
        if (notification != null) {
            Map<String, ?> notificationInfo = notification.getUserInfo();

            String productId = (String) notificationInfo.get("productId");
            // Removal is by the productId in the notification's user info, matched against the
            // stored volume ids.
            missingVolumes.remove(productId);
        }

        if (missingVolumes.size() > 0) {
            String taskStatus = GenericApplication.getAppContext().getString(R.string.GenRestoreViewTaskDownloadVolumes);
            // Share of this stage done. For example, with 4 missing and 3 left after one download,
            // progress is 1 − 3/4 = 0.25.
            float progress = 1.0f - (float) missingVolumes.size() / (float) missingVolumesCount;

            if (restoreProgressDialog != null) {
                restoreProgressDialog.setMessage(taskStatus);
                // The download stage fills the second slice. With 0.25 done: for DownloadVolumes
                // (ordinal 2), 0.125 + 0.5 gives 62; for RestoreProgress (ordinal 3), about 0.083
                // + 0.333 gives 41.
                restoreProgressDialog.setProgress((int) (100 * (progress * 1 / userAction.ordinal() + 1f / userAction.ordinal())));
                if (!restoreProgressDialog.isShowing())
                    restoreProgressDialog.show();
            }
            downloadNextMissingVolume();
        } else {
            // Observers go before chaining on, so later download notifications can't re-enter a
            // finished stage.
            GenNotificationCenter.getSharedCenter().removeObserver(onProductDownloadSuccess);
            GenNotificationCenter.getSharedCenter().removeObserver(onProductDownloadFailure);

            // The purchases flow stops here with a success alert; the progress flow moves on to
            // restoring the chosen backup.
            if (userAction == RestoreAction.kActionDownloadVolumes) {
                completedWithSuccess(GenCloudBackupManagerErrors.Success, 0, R.string.GenRestoreViewVolumesSuccessMessage);
            } else {
                // continue with restoring the progress
                restoreAction(RestoreAction.kActionRestoreProgress);
            }
        }
    }

    private GenNotificationCenter.Observer onProductDownloadFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // A single failed download aborts the rest of the list and ends the run with the
            // volumes error.
            GenNotificationCenter.getSharedCenter().removeObserver(onProductDownloadSuccess);
            GenNotificationCenter.getSharedCenter().removeObserver(onProductDownloadFailure);

            completedWithSuccess(GenCloudBackupManagerErrors.GeneralError, R.string.GenRestoreViewVolumesErrorMessage, 0);
        }
    };

    private GenNotificationCenter.Observer onRestorePurchasesSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesSuccess);
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesFailure);
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesProgress);

            // Turn on the 'rules were suggested' flag if there were missing purchase
            // artifacts after the catalog sync
            for (GenVolumesManager.Volume volume : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
                if (volume.getIsMissing()) {
                    SharedPreferences.Editor edit = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE).edit();
                    edit.putBoolean("RulesWereSuggested", true);
                    edit.apply();
                    break;
                }
            }

            // Decides whether the sync ends the run or leads into downloading the missing volumes.
            if (userAction == RestoreAction.kActionRestorePurchases) {
                completedWithSuccess(GenCloudBackupManagerErrors.Success, 0, R.string.GenRestoreViewPurchasesSuccessMessage);
            } else {
                // need to chain through download to the restore stage
                restoreAction(RestoreAction.kActionDownloadVolumes);
            }
        }
    };

    private GenNotificationCenter.Observer onRestorePurchasesProgress = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            Map<String, ?> notificationInfo = notification.getUserInfo();
            // The payload must hold a Float under "progress"; if it is absent, the update is
            // skipped.
            Float accumulatedProgress = (Float) notificationInfo.get("progress");

            if (restoreProgressDialog != null && accumulatedProgress != null) {
                // The sync fills the first slice: accumulated progress 0.6 during a progress
                // restore (ordinal 3) gives 100 × 0.6 / 3 = 20.
                restoreProgressDialog.setProgress((int) (100 * (accumulatedProgress * 1 * (1f / userAction.ordinal()))));
                if (!restoreProgressDialog.isShowing())
                    restoreProgressDialog.show();
            }
        }
    };

    private GenNotificationCenter.Observer onRestorePurchasesFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // A failed sync ends the run before any download or restore is tried.
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesSuccess);
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesFailure);
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesProgress);

            completedWithSuccess(GenCloudBackupManagerErrors.GeneralError, R.string.GenRestoreViewPurchasesErrorMessage, 0);
        }
    };

    private void retrievedBackups(ArrayList<GenCloudBackupItem> items, GenCloudBackupManagerErrors error) {
        // The spinner is hidden on both paths, since the fetch is over either way.
        if (error != GenCloudBackupManagerErrors.Success) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressRestoreIndicatorView);
            progressBar.setVisibility(View.INVISIBLE);

            completedWithSuccess(error, R.string.GenRestoreViewBackupListErrorMessage, 0);
        } else {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressRestoreIndicatorView);
            progressBar.setVisibility(View.INVISIBLE);

            // Launch chooser to select backup to restore
            Intent intent = new Intent(getApplicationContext(), GenSettingsBackupsListActivity.class);
            // With editMode false, the list activity is opened for choosing a backup to restore.
            intent.putExtra("editMode", false);
            // An ArrayList goes through putExtra's Serializable overload, so the backup items must
            // be serializable.
            intent.putExtra("backups", items);
            startActivityForResult(intent, REQUEST_BACKUP_SELECTION);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes are matched to the dialogs started by retrievedBackups and
        // completedWithSuccess.
        if (requestCode == REQUEST_BACKUP_SELECTION) {
            // Backup selected? Queue up restore action
            if (resultCode == Activity.RESULT_OK) {
                Bundle b = data.getExtras();
                if (b != null) {
                    String backupId = b.getString("backupId");
                    if (backupId != null) {
                        // Save the selected backup ID and restore
                        selectedBackupRecordId = backupId;
                        // The run restarts at the catalog sync. With the id now set, the
                        // RestoreProgress stage at the end of the chain restores the backup
                        // instead of fetching the list again.
                        restoreAction(RestoreAction.kActionRestorePurchases);
                    }
                }
            } else {
                // Cancelling the chooser resets the state so both buttons work again.
                selectedBackupRecordId = null;
                userAction = RestoreAction.kActionNone;
            }
        } else if (requestCode == REQUEST_CODE_SIGN_IN) {
            // Comes back from the sign-in dialog shown for CloudNotReady; the account button is
            // refreshed whatever the outcome.
            GenGoogleDriveManager.getSharedManager().handleSignInResult(data, resultCode, new GenGoogleDriveManager.SigninCompletionCallback() {
                @Override
                public void onComplete(Boolean error) {
                    Button manageAccountsButton = (Button)findViewById(R.id.manageAccountsButton);
                    // Shows the signed-in account's email when the backup manager is ready,
                    // otherwise the not-signed-in text.
                    manageAccountsButton.setText(GenCloudBackupManager.getSharedManager().isReady()?
                            String.format("%s", GenCloudBackupManager.getSharedManager().userAccountEmail()):
                            GenericApplication.getAppContext().getString(R.string.GenBackupRestoreGoogleAccountNotSignedIn));

                    // When the callback reports true, the progress restore starts over from the
                    // backup list. completedWithSuccess reset the state before showing sign-in, so
                    // it is set again here.
                    if (error) {
                        selectedBackupRecordId = null;
                        userAction = RestoreAction.kActionRestoreProgress;
                        restoreAction(RestoreAction.kActionRestoreProgress);
                    }
                    updateAccountsUI();
                }
            });
        } else if (requestCode == REQUEST_PERMISSIONS) {
            GenGoogleDriveManager.getSharedManager().handlePermissionsResult(data, resultCode, new GenGoogleDriveManager.SigninCompletionCallback() {
                @Override
                public void onComplete(Boolean error) {
                    Button manageAccountsButton = (Button)findViewById(R.id.manageAccountsButton);
                    manageAccountsButton.setText(GenCloudBackupManager.getSharedManager().isReady()?
                            String.format("%s", GenCloudBackupManager.getSharedManager().userAccountEmail()):
                            GenericApplication.getAppContext().getString(R.string.GenBackupRestoreGoogleAccountNotSignedIn));

                    if (error) {
                        // For this case, completedWithSuccess kept userAction and the backup id,
                        // so a true result re-runs the current action; the progress dialog,
                        // however, was already dropped.
                        restoreAction(userAction);
                    } else {
                        // Otherwise the run is abandoned and the state reset, as after any
                        // finished run.
                        GenCloudBackupManager.getSharedManager().cleanup();
                        selectedBackupRecordId = null;
                        userAction = RestoreAction.kActionNone;
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    /**
     * Ends a run. errorPhraseId and successPhraseId are string ids, passed as 0 for the outcome
     * the caller doesn't expect.
     */
    private void completedWithSuccess(GenCloudBackupManagerErrors error, int errorPhraseId, int successPhraseId) {
        if (restoreProgressDialog != null) {
            // The dialog is hidden and dropped here, so any callback that fires later finds null
            // and shows nothing.
            restoreProgressDialog.hide();
            restoreProgressDialog = null;
        }

        int title = R.string.GenErrorAlertTitle;
        String message = null;

        if (error == GenCloudBackupManagerErrors.Success) {
            message = GenericApplication.getAppContext().getString(successPhraseId);
            title = R.string.GenSuccessAlertTitle;
        } else if (error == GenCloudBackupManagerErrors.NoNetwork) {
            message = GenericApplication.getAppContext().getString(R.string.GenRestoreViewNetworkErrorMessage);
        } else if (error == GenCloudBackupManagerErrors.CloudNotReady) {
            // retry the restore after sign-in completion
            GenGoogleDriveManager.getSharedManager().displayChooseAccountsAndSignInDialogFromActivity(GenSettingsRestoreActivity.this, REQUEST_CODE_SIGN_IN);
            // State is reset before the sign-in result returns; onActivityResult starts a new
            // progress restore itself.
            GenCloudBackupManager.getSharedManager().cleanup();
            selectedBackupRecordId = null;
            userAction = RestoreAction.kActionNone;
            return; // Don't show an error
        } else if (error == GenCloudBackupManagerErrors.InsufficientPermissions) {
            // retry the restore after the permissions are granted
            GenGoogleDriveManager.getSharedManager().displayPermissionsDialogFromActivity(
                    GenSettingsRestoreActivity.this,
                    REQUEST_PERMISSIONS
            );
            // Unlike sign-in, the backup id and userAction are kept, so the permissions result can
            // resume the same action.
            return; // Don't show an error
        } else if (error == GenCloudBackupManagerErrors.InternalError) {
            // Internal errors get their own message whatever error string the caller passed.
            message = GenericApplication.getAppContext().getString(R.string.GenRestoreViewProgressInternalErrorMessage);
        } else if (errorPhraseId == R.string.GenRestoreViewProgressErrorMessage) {
            // restoring progress needs to include the step number
            message = String.format(GenericApplication.getAppContext().getString(R.string.GenRestoreViewProgressErrorMessage), GenCloudBackupManager.getSharedManager().getRestoreStep());
        } else {
            // Any other error shows the caller's error string as is.
            message = GenericApplication.getAppContext().getString(errorPhraseId);
        }

        // The alert has only an OK button with no listener, so dismissing it does nothing more.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(R.string.GenButtonTitleOk, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Clean up
        GenCloudBackupManager.getSharedManager().cleanup();
        // The reset follows showing the alert, so both buttons accept a new run while the alert is
        // up.
        selectedBackupRecordId = null;
        userAction = RestoreAction.kActionNone;
    }
}
