/*
 * Shows the signed-in backup account on a button, with email or not-signed-in text. Pressing the
 * button opens the drive manager's account chooser under a fixed request code. onActivityResult
 * sends the result back to the manager and relabels the button when the manager reports
 * completion.
 */
package com.valvodex.generic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

@SuppressLint("Registered")
public class GenManageAccountsActivity extends GenericDialog {

    /**
     * Both are null by default and are applied in onCreate only when set, so they must be assigned
     * before this onCreate runs.
     */
    protected Integer contentViewLayoutId = null;
    protected Integer customActionBarLayoutId = null;

    /**
     * Ties the sign-in result in onActivityResult back to the dialog launched from
     * manageAccountsButtonAction.
     */
    private static final int REQUEST_MANAGE_ACCOUNTS = 0x21;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (contentViewLayoutId != null)
            setContentView(contentViewLayoutId);

        if (customActionBarLayoutId != null)
            setCustomActionBar(customActionBarLayoutId);

        // Needs a content view containing manageAccountsButton to be set already.
        updateAccountsUI();
    }

    /**
     * The public void method(View) signature is the form a layout's android:onClick calls; the
     * view is not used.
     */
    public void manageAccountsButtonAction(@SuppressWarnings("unused") View view) {
        GenGoogleDriveManager.getSharedManager().displayChooseAccountsAndSignInDialogFromActivity(this,REQUEST_MANAGE_ACCOUNTS);
    }

    public void updateAccountsUI() {
        final Button manageAccountsButton = (Button) this.findViewById(R.id.manageAccountsButton);
        String accountEmail = GenCloudBackupManager.getSharedManager().userAccountEmail();
        String buttonText = (GenCloudBackupManager.getSharedManager().isReady())
                ? String.format("%s", accountEmail)
                : GenericApplication.getAppContext().getString(R.string.GenBackupRestoreGoogleAccountNotSignedIn);
        manageAccountsButton.setText(buttonText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_MANAGE_ACCOUNTS is handled; other codes get just the super call.
        switch (requestCode) {
            case REQUEST_MANAGE_ACCOUNTS: {
                // The label refresh runs inside the callback, once the manager reports that
                // sign-in handling is complete.
                GenGoogleDriveManager.getSharedManager().handleSignInResult(data, resultCode, new GenGoogleDriveManager.SigninCompletionCallback() {
                    @Override
                    public void onComplete(Boolean success) {
                        // Uses the same label rule as updateAccountsUI: success is not checked,
                        // and the label comes from the backup manager's current state.
                        final Button manageAccountsButton = (Button) GenManageAccountsActivity.this.findViewById(R.id.manageAccountsButton);
                        String accountEmail = GenCloudBackupManager.getSharedManager().userAccountEmail();
                        String buttonText = (GenCloudBackupManager.getSharedManager().isReady())
                                ? String.format("%s", accountEmail)
                                : GenericApplication.getAppContext().getString(R.string.GenBackupRestoreGoogleAccountNotSignedIn);
                        manageAccountsButton.setText(buttonText);
                    }
                });
                break;
            }
        }
    }

}
