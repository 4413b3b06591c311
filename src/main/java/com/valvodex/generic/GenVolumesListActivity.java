/*
 * Runs the volume list screen and, when the layout has a side container, a second pane that shows
 * the chosen volume's puzzle list or info. Choices made in the fragments come back through the
 * listener callbacks. They open new activities in single-pane mode or swap fragments in the side
 * pane in multipane mode. Download, purchase, sync and catalog refresh requests go to the shared
 * purchase manager, and the wait dialog plus waitingVolumeId mark what is pending. Observers
 * registered from onStart to onStop close the dialog and reload views when results are posted, and
 * a handler checks the weekly bonus badge every minute.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Implements the four fragment listener interfaces so the list, puzzle list, bonus list and info
 * fragments can hand user actions to this activity.
 */
public class GenVolumesListActivity extends GenericActivity
    implements GenVolumesListFragment.VolumesListFragmentListener,
               GenPuzzlesListFragment.PuzzlesListFragmentListener,
               GenVolumeInfoFragment.VolumeInfoFragmentListener,
               GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener
{
    /**
     * Tells the sort screen's result apart in onActivityResult; every other request code is passed
     * to the purchase manager, so no other launch from here should reuse this value.
     */
    private static final int SORT_REQUEST_CODE = 1;
    /**
     * Set once in onCreate from whether the layout has a side container; every navigation method
     * branches on it.
     */
    private boolean multipane;

    /**
     * Product id of the volume whose download, purchase or sync this screen is waiting on;
     * observers ignore notifications for any other id, and it is reset to null once a download or
     * metadata result has been handled.
     */
    private String waitingVolumeId;
    /**
     * True only during the 1500 ms after a first back press; a second press in that window leaves
     * the screen.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * Created in onStart and stopped in onStop, so the minute-by-minute badge check runs only
     * while the activity is started.
     */
    private Handler bonusTimeHandler;
    private Runnable bonusTimeRunnable;

    /**
     * Acts only while the wait dialog is up. An error alert is shown unless the notification
     * carries a "cancelled" entry, and only the entry's presence is checked, not its value.
     */
    private GenNotificationCenter.Observer onRefreshFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            if(isShowingWaitDialog()) {
                Object cancelled = notification.getUserInfo().get("cancelled");
                if (cancelled == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GenVolumesListActivity.this);
                    builder.setTitle(R.string.GenErrorAlertTitle)
                            .setMessage((String) notification.getUserInfo().get("error"))
                            .setCancelable(false)
                            .setPositiveButton(R.string.GenButtonTitleOk, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                hideWaitDialog();
            }
        }
    };

    /**
     * With the wait dialog up, a refresh started from this screen is finishing, so the whole table
     * is reloaded and the dialog closed; otherwise only the header is reloaded.
     * onVolumeDownloadSuccess also calls this.
     */
    private GenNotificationCenter.Observer onRefreshSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            GenVolumesListFragment listFragment = getMainFragment();
            if(listFragment != null) {
                if (isShowingWaitDialog()) {
                    listFragment.reloadVolumesTable();
                    hideWaitDialog();
                } else {
                    listFragment.reloadVolumesHeader();
                }
            }
        }
    };

    private GenNotificationCenter.Observer onVolumePurchaseSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            String productId = (String) notification.getUserInfo().get("productId");
            // The local named cancelled is true when the "cancelled" entry is anything other than
            // the text "true", including when it is missing, because parseBoolean gives false
            // then. So a missing entry opens the wait dialog if it is closed, and "true" closes it
            // if it is open.
            boolean cancelled = !Boolean.parseBoolean((String) notification.getUserInfo().get("cancelled"));
            // A null waitingVolumeId makes this false, so purchases not started here are ignored;
            // productId itself must not be null.
            if (productId.equals(waitingVolumeId)) {
                if (!isShowingWaitDialog() && cancelled) {
                    showWaitDialog(R.string.GenActivityMessagePleaseWait);
                } else if (isShowingWaitDialog() && !cancelled) {
                    hideWaitDialog();
                }
            }
        }
    };
    private GenNotificationCenter.Observer onVolumeDownloadSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            String productId = (String) notification.getUserInfo().get("productId");
            if (productId.equals(waitingVolumeId)) {
                if (isShowingWaitDialog()) {
                    // onRefreshSuccess runs while the dialog is still showing, which makes it
                    // reload the full table and not just the header; running hideWaitDialog first
                    // would change that branch.
                    showVolumePuzzles(productId);
                    onRefreshSuccess.onNotification(notification);
                    hideWaitDialog();
                    waitingVolumeId = null;
                }
            }
            // Runs on every download success, whichever volume it was for.
            refreshWeeklyBonusBadge();
        }
    };
    private GenNotificationCenter.Observer onVolumeDownloadFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            String productId = (String) notification.getUserInfo().get("productId");
            // Handled the same way as a refresh failure: an alert appears unless a "cancelled"
            // entry is present, and the pending id is then cleared so later notifications for this
            // volume are ignored.
            if (productId.equals(waitingVolumeId)) {
                if (isShowingWaitDialog()) {
                    Object cancelled = notification.getUserInfo().get("cancelled");
                    if (cancelled == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(GenVolumesListActivity.this);
                        builder.setTitle(R.string.GenErrorAlertTitle)
                                .setMessage((String) notification.getUserInfo().get("error"))
                                .setCancelable(false)
                                .setPositiveButton(R.string.GenButtonTitleOk, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    hideWaitDialog();
                    waitingVolumeId = null;
                }
            }
        }
    };

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the now-solving item is
     * enabled or blanked to match the new volume state.
     */
    private GenNotificationCenter.Observer onVolumesUpdated = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            GenVolumesListFragment listFragment = getMainFragment();
            if(listFragment != null) {
                listFragment.reloadVolumesTable();
            }
            invalidateOptionsMenu();
        }
    };

    /**
     * Registered only by synchronizeVolume, under both the success and the failure name, and
     * removed again once it has handled its volume.
     */
    private GenNotificationCenter.Observer onVolumeMetadataUpdate = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            String productId = (String)notification.getUserInfo().get("productId");
            // Several updates can arrive for one sync, so it waits until the dialog is up, the id
            // matches the pending volume and the manager no longer reports that product's metadata
            // as downloading.
            if(!isShowingWaitDialog() || !productId.equals(waitingVolumeId) || GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(productId)) {
                return;
            }

            hideWaitDialog();
            waitingVolumeId = null;
            if(notification.getName().equals("systemProductUpdateFailure")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GenVolumesListActivity.this);
                builder.setTitle(R.string.GenErrorAlertTitle)
                        .setMessage(R.string.GenVolumeDataRefreshErrorMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.GenButtonTitleOk, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
            // Unregisters itself from both names, so it stays attached only while a sync started
            // here is pending.
            GenNotificationCenter.getSharedCenter().removeObserver(this, "systemProductUpdateSuccess", null);
            GenNotificationCenter.getSharedCenter().removeObserver(this, "systemProductUpdateFailure", null);
        }
    };

    /**
     * Only the bonus fragment in the side pane shows news, so nothing happens in single-pane mode
     * or when that fragment was never created.
     */
    private GenNotificationCenter.Observer onConfigUpdated = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            GenPuzzlesBonusListFragment bonusFragment = (GenPuzzlesBonusListFragment)getSupportFragmentManager().findFragmentByTag("puzzlesListBonusFragment");
            if (multipane && bonusFragment != null) {
                bonusFragment.reloadMobileNews();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volumes_list);
        setCustomActionBar(R.layout.activity_volumes_list_action_bar);

        // The side container exists only in the two-pane layout, so its presence decides the mode.
        multipane = findViewById(R.id.fragment_side) != null;

        View mainFragment = findViewById(R.id.fragment_main);
        if (mainFragment != null) {
            // After recreation the fragment manager restores the fragments itself, so returning
            // here avoids adding a second list fragment; it also skips the multipane block below.
            if (savedInstanceState != null) {
                return;
            }

            GenVolumesListFragment fragment = new GenVolumesListFragment();
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }
            // The list fragment is told to check its selection state only in multipane mode.
            args.putBoolean("needCheckState", multipane);

            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, fragment, "volumesListFragment").commit();
        }

        if(multipane) {
            if(savedInstanceState != null) {
                return;
            }
            // In multipane mode the side pane starts on the current volume's puzzles.
            // onConfigurationChanged is then called by hand, because the system does not call it
            // at creation and the pane weights would otherwise stay as the layout sets them.
            String volumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
            showVolumePuzzles(volumeId);
            onConfigurationChanged(getResources().getConfiguration());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(multipane) {
            // The weights add up to 100: landscape gives the list 42 and the side pane 58,
            // portrait splits them 50 and 50.
            float mainLayoutWeight = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 42 : 50;
            FrameLayout mainLayout = (FrameLayout)findViewById(R.id.fragment_main);
            // The new params copy the existing width and height, so only the weight changes.
            LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(mainLayout.getLayoutParams());
            mainParams.weight = mainLayoutWeight;
            mainLayout.setLayoutParams(mainParams);

            FrameLayout sideLayout = (FrameLayout)findViewById(R.id.fragment_side);
            LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(sideLayout.getLayoutParams());
            sideParams.weight = 100 - mainLayoutWeight;
            sideLayout.setLayoutParams(sideParams);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart(){
        // Each observer added here is removed in onStop, so notifications reach this activity only
        // while it is started.
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, onRefreshFailure);
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, onRefreshSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onVolumePurchaseSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
        GenNotificationCenter.getSharedCenter().addObserver("systemConfigUpdated", null, onConfigUpdated);

        bonusTimeHandler = new Handler();
        // The runnable refreshes the badge and schedules itself again in 60000 ms (one minute);
        // the first post below runs it at once, and removeCallbacks in onStop ends the loop.
        bonusTimeRunnable = new Runnable() {
            @Override
            public void run() {
                refreshWeeklyBonusBadge();
                bonusTimeHandler.postDelayed(this, 60000L);
            }
        };
        bonusTimeHandler.post(bonusTimeRunnable);
        super.onStart();
    }

    @Override
    protected void onStop(){
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().removeObserver(onRefreshFailure);
        GenNotificationCenter.getSharedCenter().removeObserver(onRefreshSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumePurchaseSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
        GenNotificationCenter.getSharedCenter().removeObserver(onConfigUpdated);

        bonusTimeHandler.removeCallbacks(bonusTimeRunnable);
        super.onStop();
    }

    private void refreshWeeklyBonusBadge() {
        // Relies on the custom action bar view set in onCreate that holds the badge.
        View bonusBadge = getActionBar().getCustomView().findViewById(R.id.weeklyBonusBadge);

        GenVolumesManager.Volume bonusVolume = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
        long offset = GenServerInfoManager.getSharedManager().getTimeOffset();
        // delta is the bonus update time, shifted by the server time offset, minus now. For
        // example, an update at 1000000 ms with offset 5000 and now at 1010000 gives −5000, so the
        // badge shows; at now 1000000 it gives +5000 and the badge is hidden. With no bonus
        // volume, Long.MIN_VALUE makes it show.
        long delta = (bonusVolume == null) ? Long.MIN_VALUE : bonusVolume.getUpdateDate().getTime() + offset - System.currentTimeMillis();
        bonusBadge.setVisibility(delta <= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void onWeeklyBonusPressed(View v) {
        // The bonus volume becomes the current volume, and the list's row selection is cleared
        // because the bonus is opened from the action bar and not from a row.
        String bonusId =  GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId();
        GenVolumesManager.getSharedManager().setCurrentVolumeId(bonusId);
        GenVolumesListFragment listFragment = getMainFragment();
        if(listFragment != null) {
            listFragment.removeSelectedVolume();
        }
        showVolumePuzzles(bonusId);
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        // The first press only shows a toast and sets the flag; the delayed runnable clears it
        // after 1500 ms, so only a second press within that time reaches the default back
        // handling.
        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.GenToastClickBackToExit, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 1500);

    }

    @Override
    protected void navigateUpActivity() {
        //do not navigate higher
        if(getParentActivityIntent() == null) {
            // With no parent declared, the up action closes this screen.
            finish();
             } else {
            super.navigateUpActivity();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.default_menu, menu);

        // When nothing is being solved, the now-solving item is disabled and its title emptied,
        // which hides it; invalidateOptionsMenu calls elsewhere make this check run again.
        if(GenVolumesManager.getSharedManager().getPlayingPuzzle() == null){
            MenuItem nowSolving = menu.findItem(R.id.actionbutton_nowsolving);
            nowSolving.setEnabled(false);
            nowSolving.setTitle("");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.actionbutton_nowsolving) {
            onNowSolving();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNowSolving () {
        GenVolumesManager sharedManager = GenVolumesManager.getSharedManager();
        // Copying the playing ids into the current ids makes the puzzle activity open the puzzle
        // in progress.
        sharedManager.setCurrentVolumeId(sharedManager.getPlayingVolumeId());
        sharedManager.setCurrentPuzzleId(sharedManager.getPlayingPuzzleId());
        Class<?> activityClass = GenericApplication.getConcreteClass(GenPuzzleActivity.class);
        Intent intent = new Intent(this, activityClass);

        if(multipane) {
            // In multipane mode the list also highlights the playing volume before the puzzle
            // opens.
            getMainFragment().setSelectedVolume(GenVolumesManager.getSharedManager().getPlayingVolumeId());
            startActivity(intent);
        } else {
            // Start the puzzle together with its parent activity stack
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(intent);

            //Launch activity
            stackBuilder.startActivities();
        }

        // Both branches use the same slide-in animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onSortSelected() {
        Intent intent = new Intent(this, GenVolumesSortActivity.class);
        // The chosen sort key comes back in onActivityResult; the zero transitions turn the
        // animation off.
        startActivityForResult(intent, SORT_REQUEST_CODE);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onHelpSelected(){

        Class<?> activityClass = GenericApplication.getConcreteClass(GenHelpActivity.class);
        Intent intent = new Intent(this,activityClass);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    @Override
    public void onSettingsSelected(){
        Class<?> activityClass = GenericApplication.getConcreteClass(GenSettingsActivity.class);
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == SORT_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                // Only RESULT_OK applies the "key" extra as the family sort key and reloads the
                // table; a cancelled sort leaves both as they were.
                String key = data.getStringExtra("key");
                GenVolumesManager.getSharedManager().getFamily().setSortKey(key);

                GenVolumesListFragment listFragment = getMainFragment();
                if(listFragment != null) {
                    listFragment.reloadVolumesTable();
                }
            }
        } else {
            // Every non-sort result is passed to the purchase manager to finish the payment flow.
            GenInAppPurchaseManager.getSharedManager().processProductPayment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onVolumeSelected(String volumeId, GenVolumeSelectAction action) {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        GenVolumesManager.Volume volume = manager.getFamily().getVolumeWithId(volumeId);
        switch(action) {
            case Download:
                downloadVolume(volumeId);
                break;
            case Open:
                // An id with no matching volume hides the side pane and does nothing else.
                if(volume == null) {
                    hideSideFragmaent();
                    break;
                }

                // A hidden volume, or one with 0 available puzzles, opens its info instead of its
                // puzzle list.
                if(!volume.getIsHidden() && volume.getAvailablePuzzlesCount() != 0) {
                    showVolumePuzzles(volumeId);
                } else {
                    showVolumeInfo(volumeId);
                }

                break;
            case Info:
                showVolumeInfo(volumeId);
                break;
            case Purchase:
                purchaseVolume(volumeId);
                break;
            case Syncronize:
                synchronizeVolume(volumeId);
                break;
            case Reset:
                resetVolume(volumeId);
                break;
            case Hide:
                hideVolume(volumeId);
                break;
            case Unhide:
                unhideVolume(volumeId);
                break;
        }

        // Runs after every action, so a volume that is now hidden, such as after Hide, stops being
        // the playing volume. The reference comparison needs the manager to return the same Volume
        // object. The menu is refreshed so now-solving turns off.
        if(volume != null && volume.getIsHidden() && manager.getPlayingVolume() == volume) {
            manager.setPlayingVolumeId(null);
            manager.setPlayingPuzzleId(null);
            invalidateOptionsMenu();
        }
    }

    private void hideSideFragmaent () {
        // The fragment is hidden, not removed, so showVolumePuzzles can find it again by tag and
        // show it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_side_view);
        if(fragment != null) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        }
    }

    private void showVolumePuzzles(String volumeId) {
        if(!multipane) {
            Intent intent = new Intent(this, GenPuzzlesListActivity.class);
            intent.putExtra("selectedVolumeId", volumeId);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
            Fragment listFragment;
            // The bonus volume uses its own fragment class and tag, so normal and bonus puzzle
            // lists are cached apart.
            boolean isBonusVolume = volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
            String tag = isBonusVolume ? "puzzlesListBonusFragment" : "puzzlesListFragment";
            listFragment = getSupportFragmentManager().findFragmentByTag(tag);
            if(listFragment != null) {
                // A cached fragment is reused: its arguments get the new volume id, it reloads,
                // scrolls back to the first row and is shown again in case hideSideFragmaent hid
                // it.
                listFragment.getArguments().putString("selectedVolumeId", volumeId);
                if(isBonusVolume) {
                    ((GenPuzzlesBonusListFragment)listFragment).reloadPuzzleTable();
                } else {
                    ((GenPuzzlesListFragment)listFragment).reloadPuzzleTable();
                }

                ListView listView = (ListView)listFragment.getView().findViewById(R.id.listview);
                listView.setSelectionFromTop(0, 0);
                getSupportFragmentManager().beginTransaction().show(listFragment).commit();
            } else {
                if(isBonusVolume) {
                    listFragment = (GenPuzzlesBonusListFragment) GenericApplication.createConcreteObject(GenPuzzlesBonusListFragment.class, null);
                } else {
                    listFragment = (GenPuzzlesListFragment) GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null);
                }

                // The intent extras are reused as the base arguments; the action buttons are
                // turned off because the side pane is shown next to the list.
                Bundle args = getIntent().getExtras();
                if (args == null)
                    args = new Bundle();
                args.putBoolean("needActionButtons", false);
                args.putString("selectedVolumeId", volumeId);
                listFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_side_view, listFragment, tag).commit();
            }
        }
    }

    private void showVolumeInfo(String volumeId) {
        if(!multipane) {
            Intent intent = new Intent(this, GenVolumeInfoActivity.class);
            intent.putExtra("selectedVolumeId", volumeId);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
            String tag = "volumeInfoFragment";
            // A new info fragment always replaces the side content, so no info view is cached.
            GenVolumeInfoFragment fragment = new GenVolumeInfoFragment();
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }
            args.putString("selectedVolumeId", volumeId);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_side_view, fragment, tag).commit();
        }
    }

    private void downloadVolume(String volumeId) {
        // Only one pending operation at a time: while the dialog shows, new downloads are ignored;
        // the result arrives in onVolumeDownloadSuccess or onVolumeDownloadFailure.
        if(isShowingWaitDialog()) {
            return;
        }

        showWaitDialog(R.string.GenActivityMessageDownloading);

        waitingVolumeId = volumeId;
        if (volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
            // The bonus volume has its own download call; other volumes use
            // downloadMissingProduct.
            GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(this);
        } else {
            String selectedVolumeId = getMainFragment().getSelectedVolumeId();
            // If the volume being downloaded is the one selected in the list, the side pane
            // switches to its info view.
            if(multipane && volumeId.equals(selectedVolumeId)) {
                showVolumeInfo(volumeId);
            }
            GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
        }
    }

    private void synchronizeVolume(String volumeId) {
        if(isShowingWaitDialog()) {
            return;
        }

		showWaitDialog(R.string.GenActivityMessagePleaseWait);

        waitingVolumeId = volumeId;
        // The observers are added before the request starts, so the handler is already in place
        // when the first result is posted.
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);
        GenInAppPurchaseManager.getSharedManager().synchronizeProduct(volumeId);
    }

    private void resetVolume(String volumeId) {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        // Every puzzle of the volume is cleared and progress recalculated before the update is
        // posted, so views that reload see the reset values.
        for(GenVolumesManager.Puzzle puzzle : volume.getPuzzles()) {
            puzzle.clear();
        }
        volume.calculateProgress();

        //observers of this notification reflect the new progress
        GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
    }

    private void purchaseVolume(String volumeId) {
        // Blocked while another operation is pending. No dialog is shown here;
        // onVolumePurchaseSuccess opens or closes it when the purchase result for waitingVolumeId
        // arrives.
        if(isShowingWaitDialog()) {
            return;
        }

        waitingVolumeId = volumeId;
        GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, this);
	}

    private void hideVolume(String productId) {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
        // The family is updated through the volume's own id and the list row through the given id,
        // so both must match an existing volume.
        GenVolumesManager.getSharedManager().getFamily().hideVolume(volume.getVolumeId());
        GenVolumesListFragment listFragment = getMainFragment();
        if(listFragment != null) {
            listFragment.hideVolume(productId);
        }
    }

    private void unhideVolume(String productId) {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
        // Mirrors hideVolume: the family is updated first, then the list row is shown again.
        GenVolumesManager.getSharedManager().getFamily().unhideVolume(volume.getVolumeId());
        GenVolumesListFragment listFragment = getMainFragment();
        if(listFragment != null) {
            listFragment.unhideVolume(productId);
        }
    }

    @Override
    public void onPuzzlesUpdateSelected(String volumeId) {
        // An update request from a puzzle list goes through the same download path, including the
        // one-operation guard.
        downloadVolume(volumeId);
    }

    @Override
    public void onPuzzleSelected(String puzzleId) {
        GenVolumesManager.Puzzle puzzle = GenVolumesManager.getSharedManager().getCurrentPuzzle();
        // Opens the puzzle screen only if the manager's current puzzle is the one selected; any
        // other id is ignored.
        if(puzzle == null || !puzzle.getPuzzleId().equals(puzzleId)) {
            return;
        }

        Class<?> activityClass = GenericApplication.getConcreteClass(GenPuzzleActivity.class);
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onRefreshSelected() {
        // The dialog stays up until onRefreshSuccess or onRefreshFailure closes it.
        showWaitDialog(R.string.GenActivityMessageUpdatingLibrary);

        GenInAppPurchaseManager.getSharedManager().synchronizeCatalog(false);
    }

    private GenVolumesListFragment getMainFragment() {
        // Finds the list fragment by the tag used in onCreate; returns null when no fragment has
        // that tag.
        return (GenVolumesListFragment)getSupportFragmentManager().findFragmentByTag("volumesListFragment");
    }
}
