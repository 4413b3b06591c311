/*
 * Shows the puzzles of one volume by putting the regular or the bonus list fragment into its
 * container, with action buttons turned on, and answers that fragment's callbacks by opening the
 * puzzle, help or settings screens. A bonus refresh request shows a wait dialog, records the
 * volume in waitingVolumeId and asks the purchase manager to download again. While the activity is
 * started, two notification observers watch for that download to succeed or fail. A matching
 * notification closes the dialog and clears the wait, and a failure may also show an error alert.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The phone's puzzle list: hosts GenPuzzlesListFragment, or GenPuzzlesBonusListFragment for the
 * weekly bonus volume, for the "selectedVolumeId" extra (the current volume without one, as when
 * navigating up from the puzzle), and acts as their listener.
 */
public class GenPuzzlesListActivity extends GenericActivity
        implements GenPuzzlesListFragment.PuzzlesListFragmentListener,
                   GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener {

    /**
     * The volume whose bonus download is awaited. It is null when nothing is pending, set by
     * onPuzzlesUpdateSelected and cleared by either observer when a matching notification arrives.
     */
    private String waitingVolumeId;

    private GenNotificationCenter.Observer onVolumeDownloadSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            String productId = (String) notification.getUserInfo().get("productId");
            // Notifications for other products are ignored. While nothing is awaited,
            // waitingVolumeId is null and equals returns false.
            if (productId.equals(waitingVolumeId)) {
                hideWaitDialog();
                waitingVolumeId = null;
            }
        }
    };

    private GenNotificationCenter.Observer onVolumeDownloadFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            String productId = (String) notification.getUserInfo().get("productId");
            if (productId.equals(waitingVolumeId)) {
                // The alert appears only if the wait dialog is still up and the user info has no
                // "cancelled" entry. Any value under that key, even "false", suppresses it.
                if (isShowingWaitDialog() && notification.getUserInfo().get("cancelled") == null) {
                    new AlertDialog.Builder(GenPuzzlesListActivity.this)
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
        setContentView(R.layout.activity_puzzles_list);

        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        String volumeId = getIntent().getStringExtra(GenPuzzlesListFragment.SELECTED_VOLUME_ID);
        // With no extra, for example when navigating up from the puzzle screen, the manager's
        // current volume is used.
        if (volumeId == null) {
            volumeId = manager.getCurrentVolumeId();
        }
        GenVolumesManager.Volume volume = manager.getFamily().getVolumeWithId(volumeId);
        if (volume != null) {
            setTitle(volume.getName());
        }

        // After a restore the fragment manager brings back the earlier fragment, so adding another
        // one would stack a second list in the container. The title is still set above.
        if (savedInstanceState != null) {
            return;
        }

        // Made as the multipane branch of GenVolumesListActivity makes them, with action buttons.
        Fragment listFragment;
        String tag;
        // A null id never matches the bonus id, so it gets the regular list.
        if (volumeId != null && volumeId.equals(manager.getFamily().getBonusVolumeId())) {
            listFragment = (Fragment) GenericApplication.createConcreteObject(GenPuzzlesBonusListFragment.class, null);
            tag = "puzzlesListBonusFragment";
        } else {
            listFragment = (Fragment) GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null);
            tag = "puzzlesListFragment";
        }
        // The fragment receives every intent extra plus the two keys below. SELECTED_VOLUME_ID is
        // overwritten with the resolved id, so a missing extra becomes the current volume.
        Bundle args = getIntent().getExtras();
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean(GenPuzzlesListFragment.NEED_ACTION_BUTTONS, true);
        args.putString(GenPuzzlesListFragment.SELECTED_VOLUME_ID, volumeId);
        listFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.puzzlesListContainer, listFragment, tag).commit();
    }

    @Override
    protected void onStart() {
        // These registrations pair with the removals in onStop, so the observers only run while
        // the activity is started.
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
        super.onStop();
    }

    @Override
    public void onPuzzleSelected(String puzzleId) {
        GenVolumesManager.Puzzle puzzle = GenVolumesManager.getSharedManager().getCurrentPuzzle();
        // Nothing opens unless the manager's current puzzle already has this id.
        if (puzzle == null || !puzzle.getPuzzleId().equals(puzzleId)) {
            return;
        }

        // The class is resolved through GenericApplication, so an app can supply its own subclass
        // of the puzzle screen.
        Class<?> activityClass = GenericApplication.getConcreteClass(GenPuzzleActivity.class);
        startActivity(new Intent(this, activityClass));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onHelpSelected() {
        Class<?> activityClass = GenericApplication.getConcreteClass(GenHelpActivity.class);
        startActivity(new Intent(this, activityClass));
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    @Override
    public void onSettingsSelected() {
        Class<?> activityClass = GenericApplication.getConcreteClass(GenSettingsActivity.class);
        startActivity(new Intent(this, activityClass));
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    @Override
    public void onPuzzlesUpdateSelected(String volumeId) {
        // The bonus list's refresh: download the bonus volume again.
        if (isShowingWaitDialog()) {
            // The wait dialog doubles as the busy flag, so repeated taps start only one download.
            return;
        }
        showWaitDialog(R.string.GenActivityMessageDownloading);
        // The id is set before the download starts, so a notification posted during the call still
        // matches.
        waitingVolumeId = volumeId;
        GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(this);
    }
}
