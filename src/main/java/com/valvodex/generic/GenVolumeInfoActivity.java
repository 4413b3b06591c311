/*
 * Shows one volume's info fragment and runs the purchase or download it asks for, tracking the
 * pending volume in waitingVolumeId. A download shows a wait dialog at once. A purchase shows none
 * until its success notification says a download follows. Three observers, registered from onStart
 * to onStop, move the flow along. A purchase success starts or ends the wait, and a download
 * success opens that volume's puzzle list and finishes this screen. A failure shows an error
 * unless it was cancelled. Billing results from onActivityResult go to the purchase manager.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

/**
 * The phone's volume info screen: hosts GenVolumeInfoFragment for the "selectedVolumeId" extra
 * and buys or downloads the volume as GenVolumesListActivity does; a downloaded volume opens its
 * puzzles.
 */
public class GenVolumeInfoActivity extends GenericActivity
        implements GenVolumeInfoFragment.VolumeInfoFragmentListener {

    /**
     * The volume of the operation under way. It is set in onVolumeSelected and cleared when the
     * flow ends, and while it is set, further selections are ignored.
     */
    private String waitingVolumeId;

    private GenNotificationCenter.Observer onVolumePurchaseSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            String productId = (String) notification.getUserInfo().get("productId");
            // parseBoolean gives false for a missing value and for anything other than "true",
            // ignoring case.
            boolean cancelled = Boolean.parseBoolean((String) notification.getUserInfo().get("cancelled"));
            if (!productId.equals(waitingVolumeId)) {
                return;
            }
            // A purchase that went ahead is followed by its download: wait for it. Otherwise
            // (already owned, cancelled) nothing follows.
            if (!cancelled) {
                // The purchase path shows no dialog when it starts, so this is the first one for
                // that path.
                showWaitDialog(R.string.GenActivityMessagePleaseWait);
            } else {
                hideWaitDialog();
                waitingVolumeId = null;
            }
        }
    };

    private GenNotificationCenter.Observer onVolumeDownloadSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            String productId = (String) notification.getUserInfo().get("productId");
            if (productId.equals(waitingVolumeId)) {
                hideWaitDialog();
                waitingVolumeId = null;

                // The new screen gets the downloaded id as its extra. Finishing this one keeps
                // Back from returning to the info of a volume that is now downloaded.
                Intent intent = new Intent(GenVolumeInfoActivity.this, GenPuzzlesListActivity.class);
                intent.putExtra("selectedVolumeId", productId);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                finish();
            }
        }
    };

    private GenNotificationCenter.Observer onVolumeDownloadFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            String productId = (String) notification.getUserInfo().get("productId");
            // Purchase errors come here too, some of them without the product id.
            if (waitingVolumeId != null && (productId.equals(waitingVolumeId) || productId.isEmpty())) {
                // There is no check for the wait dialog here, unlike the list screen. A purchase
                // error can alert even though the purchase path showed no dialog.
                if (notification.getUserInfo().get("cancelled") == null) {
                    new AlertDialog.Builder(GenVolumeInfoActivity.this)
                            .setTitle(R.string.GenErrorAlertTitle)
                            .setMessage((String) notification.getUserInfo().get("error"))
                            .setCancelable(false)
                            .setPositiveButton(R.string.GenButtonTitleOk, null)
                            .create().show();
                }
                hideWaitDialog();
                waitingVolumeId = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_info);

        String volumeId = getIntent().getStringExtra("selectedVolumeId");
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        if (volume != null) {
            setTitle(volume.getName());
        }

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            GenVolumeInfoFragment fragment = new GenVolumeInfoFragment();
            Bundle args = new Bundle();
            args.putString(GenVolumeInfoFragment.SELECTED_VOLUME_ID, volumeId);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.volumeInfoContainer, fragment, "volumeInfoFragment").commit();
        }
    }

    @Override
    protected void onStart() {
        GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onVolumePurchaseSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumePurchaseSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
        super.onStop();
    }

    @Override
    public void onVolumeSelected(String volumeId, GenVolumeSelectAction action) {
        // One operation at a time.
        if (isShowingWaitDialog() || waitingVolumeId != null) {
            return;
        }
        // The id is set before the call, so notifications posted during it still match.
        waitingVolumeId = volumeId;
        if (action == GenVolumeSelectAction.Download) {
            showWaitDialog(R.string.GenActivityMessageDownloading);
            GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
        } else if (action == GenVolumeSelectAction.Purchase) {
            // No dialog is shown here. The purchase success observer decides whether to wait for a
            // download.
            GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing flows return their results to this activity, and the purchase manager turns them
        // into the notifications above.
        GenInAppPurchaseManager.getSharedManager().processProductPayment(requestCode, resultCode, data);
    }
}
