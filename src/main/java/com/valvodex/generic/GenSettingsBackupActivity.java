/*
 * Settings screen for cloud backup that shows when this device last backed up and the current
 * auto-backup interval, and lets the user start a backup, open the list of backups or pick an
 * auto-backup interval. The work is done by the shared GenCloudBackupManager and
 * GenGoogleDriveManager singletons through callbacks; the activity updates its views in the
 * completion callbacks and calls the backup manager's cleanup after each one. When a backup or
 * listing fails with CloudNotReady or InsufficientPermissions, a sign-in or permissions dialog is
 * opened instead of an alert, and three flags remember which action was asked for so
 * onActivityResult can resume it. The manageIndicatorView spinner doubles as a busy gate that the
 * three button actions check before doing anything.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

public class GenSettingsBackupActivity extends GenManageAccountsActivity {
    /**
     * Request code for the auto-backup interval picker; a RESULT_OK reply makes onActivityResult
     * re-read the interval from the backup manager and relabel the row.
     */
    protected static final int REQUEST_AUTO_BACKUP_INTERVAL = 1;

    /**
     * Created anew for each backup and reset to null by completedWithSuccess, so progress
     * callbacks arriving after completion find null and are ignored.
     */
    private GenProgressDialog backupProgressDialog = null;

    /**
     * Sign-in and permission request codes are handed to the Drive manager's dialogs and come back
     * through onActivityResult, where they choose which result handler runs.
     */
    private static final int REQUEST_CODE_SIGN_IN = 2;
    private static final int REQUEST_PERMISSIONS = 3;

    /**
     * Pending-action flags: set by the button actions, read by the sign-in and permission result
     * handlers to resume the interrupted action, and cleared by those handlers and after
     * completedWithSuccess shows an alert.
     */
    private boolean userWantsToMakeBackup = false;
    private boolean userWantsToManageBackups = false;
    private boolean userWantsToAutoBackup = false;

    /**
     * Layout ids are assigned before calling super.onCreate so they are already set when it runs;
     * the last-backup time starts hidden with its spinner showing until refreshGui's callback
     * fills it in.
     */
    protected void onCreate(Bundle savedInstanceState) {
        contentViewLayoutId = R.layout.activity_settings_backup_view;
        customActionBarLayoutId = R.layout.activity_settings_backup_action_bar;
        super.onCreate(savedInstanceState);

        RelativeLayout.LayoutParams lastBackupLabelLayoutParams = (RelativeLayout.LayoutParams)
                ((TextView)findViewById(R.id.lastBackupLabel)).getLayoutParams();

        ((TextView)findViewById(R.id.lastBackupTimeLabel)).setVisibility(View.INVISIBLE);
        ((ProgressBar)findViewById(R.id.lastBackupIndicatorView)).setVisibility(View.VISIBLE);

        Button manageButton = (Button)findViewById(R.id.manageButton);
        // Index 2 of the relative compound drawables is the end drawable, so the layout must give
        // the button one or this is null; SRC_IN recolors its opaque pixels with the given opaque
        // ARGB color.
        Drawable manageDrawable = manageButton.getCompoundDrawablesRelative()[2];
        int customTextColor = 0xffd8d8d6;
        manageDrawable.setColorFilter(customTextColor, PorterDuff.Mode.SRC_IN);

        ((ProgressBar)findViewById(R.id.manageIndicatorView)).setVisibility(View.INVISIBLE);

        Button autoBackupButton = (Button)findViewById(R.id.autoBackupButton);
        manageDrawable = manageButton.getCompoundDrawablesRelative()[2];
        customTextColor = 0xffd8d8d6;
        manageDrawable.setColorFilter(customTextColor, PorterDuff.Mode.SRC_IN);

        // Auto backup intervals are in seconds: a day, a week, 30 days
        TextView autoBackupLabel = (TextView)findViewById(R.id.autoBackupLabel);
        // Exact matches only: any other stored interval, zero included, falls through to the Off
        // label.
        if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 86400L)
        {
            autoBackupLabel.setText(R.string.GenAutoBackupDaily);
        }
        else if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 604800L)
        {
            autoBackupLabel.setText(R.string.GenAutoBackupWeekly);
        }
        else if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 2592000L)
        {
            autoBackupLabel.setText(R.string.GenAutoBackupMonthly);
        }
        else
        {
            autoBackupLabel.setText(R.string.GenAutoBackupOff);
        }
    }

    /**
     * Runs on first display and on each return from the backups list or the interval picker, so
     * the last-backup time and interval label are fetched fresh each time.
     */
    protected void onResume() {
        super.onResume();

        refreshGui();
    }

    private void refreshGui() {
        // Nothing is refreshed while the Drive manager reports a dialog on screen; the sign-in and
        // permission result handlers call refreshGui again once it is answered.
        if (GenGoogleDriveManager.getSharedManager().getIsDialogShowing()) return;

        ((ProgressBar)findViewById(R.id.manageIndicatorView)).setVisibility(View.VISIBLE);

        // Showing this spinner also blocks the backup, manage and auto-backup buttons until the
        // fetch completes, since each returns early while it is visible.
        GenCloudBackupManager.getSharedManager().retrieveBackupInformationWithProgress(new GenCloudBackupManager.TaskProgressCallback() {
            // Progress is ignored here; only the completion result matters for the label.
            public void onProgress(String message, float progress) {}
        },
                new GenCloudBackupManager.BackupsCompletionCallback() {
            public void onComplete(ArrayList<GenCloudBackupItem> backups, GenCloudBackupManagerErrors error) {

                ((ProgressBar)findViewById(R.id.manageIndicatorView)).setVisibility(View.INVISIBLE);

                TextView lastBackupTimeLabel = (TextView)findViewById(R.id.lastBackupTimeLabel);
                // Preset to Never so that a successful fetch with no backup from this device, or
                // an empty list, leaves that text.
                lastBackupTimeLabel.setText(R.string.GenBackupViewBackupLastNever);

                if (error == GenCloudBackupManagerErrors.Success) {
                    String deviceID = GenAppSecurity.getDeviceId();

                    // Takes the first backup whose device id equals this device's, ignoring case,
                    // and stops there; e.g. with entries from another device then this one, the
                    // second entry's date is shown, so the result depends on the list order the
                    // manager returns.
                    for (GenCloudBackupItem backup: backups) {
                        if (deviceID.equalsIgnoreCase(backup.backupDeviceID))
                        {
                            // Medium-length date with short time, in the default locale.
                            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                            lastBackupTimeLabel.setText(format.format(backup.backupDate));
                            break;
                        }
                    }
                }
                else
                {
                    lastBackupTimeLabel.setText(R.string.GenBackupViewBackupTimeError);
                }

                lastBackupTimeLabel.setVisibility(View.VISIBLE);
                ((ProgressBar)findViewById(R.id.lastBackupIndicatorView)).setVisibility(View.INVISIBLE);

                // Cleanup follows every backup-manager completion in this class, here and in
                // backupProgress and manageBackups.
                GenCloudBackupManager.getSharedManager().cleanup();
            }
        });

        // Same interval-to-label mapping as in onCreate and onActivityResult.
        TextView autoBackupLabel = (TextView)findViewById(R.id.autoBackupLabel);
        if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 86400L)
        {
            autoBackupLabel.setText(R.string.GenAutoBackupDaily);
        }
        else if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 604800L)
        {
            autoBackupLabel.setText(R.string.GenAutoBackupWeekly);
        }
        else if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 2592000L)
        {
            autoBackupLabel.setText(R.string.GenAutoBackupMonthly);
        }
        else
        {
            autoBackupLabel.setText(R.string.GenAutoBackupOff);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dlg_menu, menu);
        // The single menu item is relabeled Close; onOptionsItemSelected treats any selection as
        // closing the screen.
        menu.findItem(R.id.button_done).setTitle(R.string.GenButtonTitleClose);
        return true;
    }

    /**
     * If GenSettingsActivity.classCaller is set, that activity is started with CLEAR_TOP, which
     * finishes the activities above it in the task, including this one; otherwise this screen just
     * finishes. Either way it slides out downward.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (GenSettingsActivity.classCaller != null)
        {
            Intent mainIntent = new Intent(this, GenSettingsActivity.classCaller);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }
        else
        {
            finish();
        }

        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);

        return true;
    }

    /**
     * Closes this screen only, sliding it out to the right, unlike the menu item which may clear
     * back to classCaller.
     */
    public void onUpPressed(View item) {
        finish();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    public void backupButtonAction(View view) {
        // Ignored while a backup-list fetch is running.
        if (((ProgressBar)findViewById(R.id.manageIndicatorView)).getVisibility() == View.VISIBLE) return;

        userWantsToManageBackups = false;
        userWantsToAutoBackup = false;
        // The flag is set before the warning is answered, so a later sign-in or permission success
        // resumes a backup.
        userWantsToMakeBackup = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.GenWarningAlertTitle)
                .setMessage(R.string.GenBackupViewBackupWarning)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setPositiveButton(R.string.GenButtonTitleBackUp,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Posting defers the backup until after the click handler returns
                                // and the dismissal is processed, so the progress dialog is not
                                // opened from inside the alert's callback.
                                view.post(new Runnable() {
                                    public void run() {
                                        backupProgress();
                                    }
                                });
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void backupProgress()
    {
        // The dialog is only shown once the first progress report arrives, so a call that
        // completes without reporting never displays it.
        backupProgressDialog = new GenProgressDialog(this);
        backupProgressDialog.setMax(100);

        GenCloudBackupManager.getSharedManager().backupWithProgress(new GenCloudBackupManager.TaskProgressCallback() {
                public void onProgress(String message, float progress) {
                    if (backupProgressDialog != null) {
                        backupProgressDialog.setMessage(message);
                        // Progress is a fraction scaled to the 0–100 range and truncated; e.g.
                        // 0.426 becomes 42 and 0.999 becomes 99.
                        backupProgressDialog.setProgress((int)(100 * progress));
                        if (!backupProgressDialog.isShowing()) {
                            backupProgressDialog.show();
                        }
                    }
                }
            },
            new GenCloudBackupManager.BackupCompletionCallback() {
                public void onComplete(GenCloudBackupItem backup, GenCloudBackupManagerErrors error) {

                    // Only on success is the label updated, with the new backup's date.
                    if (error == GenCloudBackupManagerErrors.Success)
                    {
                        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                        ((TextView)findViewById(R.id.lastBackupTimeLabel)).setText(format.format(backup.backupDate));
                    }

                    // Every outcome goes through completedWithSuccess, which hides the progress
                    // dialog and reports or redirects.
                    completedWithSuccess(error, R.string.GenBackupViewBackupErrorMessage);

                    GenCloudBackupManager.getSharedManager().cleanup();
                }
            }
        );
    }

    /**
     * Hides and drops the progress dialog, then maps the result to an alert; CloudNotReady and
     * InsufficientPermissions return early without an alert and without clearing the
     * pending-action flags, so onActivityResult can resume the action once sign-in or permission
     * is granted.
     */
    private void completedWithSuccess(GenCloudBackupManagerErrors success, int errorID) {
        if (backupProgressDialog != null) {
            backupProgressDialog.hide();
            backupProgressDialog = null;
        }

        // The message variable is called title; every branch that reaches the alert overwrites it,
        // while titleID keeps the error title except on success.
        String title = GenericApplication.getAppContext().getString(R.string.GenBackupViewBackupSuccessMessage);
        int titleID = R.string.GenErrorAlertTitle;

        if (success == GenCloudBackupManagerErrors.Success)
        {
            title = GenericApplication.getAppContext().getString(R.string.GenBackupViewBackupSuccessMessage);
            titleID = R.string.GenSuccessAlertTitle;
        }
        else if (success == GenCloudBackupManagerErrors.NoNetwork)
        {
            title = GenericApplication.getAppContext().getString(R.string.GenRestoreViewNetworkErrorMessage);
        }
        else if (success == GenCloudBackupManagerErrors.CloudNotReady)
        {
            GenGoogleDriveManager.getSharedManager().displayChooseAccountsAndSignInDialogFromActivity(this, REQUEST_CODE_SIGN_IN);
            return;
        }
        else if (success == GenCloudBackupManagerErrors.InsufficientPermissions)
        {
            GenGoogleDriveManager.getSharedManager().displayPermissionsDialogFromActivity(this, REQUEST_PERMISSIONS);
            return;
        }
        else if (success == GenCloudBackupManagerErrors.NoDataError)
        {
            title = GenericApplication.getAppContext().getString(R.string.GenRestoreViewNoDataErrorMessage);
        }
        else
        {
            // errorID is the caller's fallback message: the backup error from backupProgress or
            // the list error from retrievedBackups.
            title = GenericApplication.getAppContext().getString(errorID);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleID)
                .setMessage(title)
                .setPositiveButton(R.string.GenButtonTitleOk, null);
        AlertDialog alert = builder.create();
        alert.show();

        // Flags are reset only once an alert has been shown, not on the sign-in or permission
        // redirects above.
        userWantsToMakeBackup = false;
        userWantsToManageBackups = false;
        userWantsToAutoBackup = false;
    }

    private void manageBackups() {
        // Does not show the spinner itself; manageButtonAction does that before calling, and
        // retrievedBackups hides it.
        GenCloudBackupManager.getSharedManager().retrieveBackupInformationWithProgress(
            new GenCloudBackupManager.TaskProgressCallback() {
                public void onProgress(String message, float progress) {}
            },
            new GenCloudBackupManager.BackupsCompletionCallback() {
                public void onComplete(ArrayList<GenCloudBackupItem> backups, GenCloudBackupManagerErrors error) {

                    retrievedBackups(backups, error);

                    GenCloudBackupManager.getSharedManager().cleanup();
                }
            }
        );
    }

    public void manageButtonAction(View view) {
        ProgressBar indicatorView = (ProgressBar)findViewById(R.id.manageIndicatorView);
        // The spinner is both the busy indicator and the guard against starting a second fetch.
        if (indicatorView.getVisibility() == View.VISIBLE) return;

        indicatorView.setVisibility(View.VISIBLE);

        userWantsToManageBackups = true;
        userWantsToMakeBackup = false;
        userWantsToAutoBackup = false;

        manageBackups();
    }

    private void retrievedBackups(ArrayList<GenCloudBackupItem> backups, GenCloudBackupManagerErrors error) {
        ((ProgressBar)findViewById(R.id.manageIndicatorView)).setVisibility(View.INVISIBLE);

        // On success the fetched list is passed to the list screen in edit mode; an ArrayList goes
        // through the Serializable putExtra overload, so the items must be serializable to cross
        // into the other activity.
        if (error == GenCloudBackupManagerErrors.Success) {
            Intent intent = new Intent(getApplicationContext(), GenSettingsBackupsListActivity.class);
            intent.putExtra("editMode", true);
            intent.putExtra("backups", backups);
            startActivity(intent);

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
        }
        else {
            // Failures reuse the backup error handling, so CloudNotReady or missing permissions
            // lead to sign-in or permission dialogs and then back into manageBackups.
            completedWithSuccess(error, R.string.GenRestoreViewBackupListErrorMessage);
        }
    }

    private void autoBackup() {
        Intent intent = new Intent(getApplicationContext(), GenSettingsAutoBackupActivity.class);
        // Started for a result so the label can be refreshed when the picker returns RESULT_OK.
        startActivityForResult(intent, REQUEST_AUTO_BACKUP_INTERVAL);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
    }

    public void autoBackupButtonAction(View view) {
        if (((ProgressBar)findViewById(R.id.manageIndicatorView)).getVisibility() == View.VISIBLE) return;

        // Drive readiness is checked up front here, whereas backup and manage discover it later
        // through a CloudNotReady error.
        if (!GenGoogleDriveManager.getSharedManager().isReady())
        {
            // Only this flag is set; after a successful sign-in the handler resumes autoBackup
            // unless a backup or manage request is also pending.
            userWantsToAutoBackup = true;
            GenGoogleDriveManager.getSharedManager().displayChooseAccountsAndSignInDialogFromActivity(this, REQUEST_CODE_SIGN_IN);
        }
        else
        {
            autoBackup();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_AUTO_BACKUP_INTERVAL) {
            // A cancelled picker leaves the label unchanged.
            if (resultCode == RESULT_OK)
            {
                TextView autoBackupLabel = (TextView)findViewById(R.id.autoBackupLabel);
                if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 86400L)
                {
                    autoBackupLabel.setText(R.string.GenAutoBackupDaily);
                }
                else if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 604800L)
                {
                    autoBackupLabel.setText(R.string.GenAutoBackupWeekly);
                }
                else if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 2592000L)
                {
                    autoBackupLabel.setText(R.string.GenAutoBackupMonthly);
                }
                else
                {
                    autoBackupLabel.setText(R.string.GenAutoBackupOff);
                }
            }
        }
        else if (requestCode == REQUEST_CODE_SIGN_IN)
        {
            // On success the pending action is resumed in priority order backup, manage,
            // auto-backup, otherwise the screen is refreshed; on failure the last-backup label
            // shows the error text. Flags are cleared in both cases and the inherited account UI
            // is updated.
            GenGoogleDriveManager.getSharedManager().handleSignInResult(data, resultCode,
                    new GenGoogleDriveManager.SigninCompletionCallback() {
                        public void onComplete(Boolean success) {
                            if (success)
                            {
                                if (userWantsToMakeBackup)
                                {
                                    backupProgress();
                                }
                                else if (userWantsToManageBackups)
                                {
                                    manageBackups();
                                }
                                else if (userWantsToAutoBackup)
                                {
                                    autoBackup();
                                }
                                else
                                {
                                    refreshGui();
                                }
                            }
                            else
                            {
                                TextView lastBackupTimeLabel = (TextView)findViewById(R.id.lastBackupTimeLabel);
                                lastBackupTimeLabel.setText(R.string.GenBackupViewBackupTimeError);
                            }

                            userWantsToMakeBackup = false;
                            userWantsToManageBackups = false;
                            userWantsToAutoBackup = false;
                            updateAccountsUI();
                        }
                    });
        }
        else if (requestCode == REQUEST_PERMISSIONS)
        {
            // Same resumption as sign-in, but with no pending action the time label is first
            // hidden behind its spinner, as in onCreate, before refreshGui; unlike the sign-in
            // path it does not call updateAccountsUI.
            GenGoogleDriveManager.getSharedManager().handlePermissionsResult(data, resultCode,
                    new GenGoogleDriveManager.SigninCompletionCallback() {
                        public void onComplete(Boolean success) {
                            if (success)
                            {
                                if (userWantsToMakeBackup)
                                {
                                    backupProgress();
                                }
                                else if (userWantsToManageBackups)
                                {
                                    manageBackups();
                                }
                                else if (userWantsToAutoBackup)
                                {
                                    autoBackup();
                                }
                                else
                                {
                                    TextView lastBackupTimeLabel = (TextView)findViewById(R.id.lastBackupTimeLabel);
                                    lastBackupTimeLabel.setVisibility(View.INVISIBLE);
                                    ((ProgressBar)findViewById(R.id.lastBackupIndicatorView)).setVisibility(View.VISIBLE);

                                    refreshGui();
                                }
                            }
                            else
                            {
                                TextView lastBackupTimeLabel = (TextView)findViewById(R.id.lastBackupTimeLabel);
                                lastBackupTimeLabel.setText(R.string.GenBackupViewBackupTimeError);
                            }

                            userWantsToMakeBackup = false;
                            userWantsToManageBackups = false;
                            userWantsToAutoBackup = false;
                        }
                    });
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Matches onUpPressed's slide-out-right transition for the system back button.
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }
}
