/*
 * Base activity that the app's screens extend to share lifecycle handling. It locks phones to
 * portrait, wires Up and Back to parent navigation, records itself in the application as the
 * current activity while visible, and triggers the configuration, purchase and backup managers'
 * timed actions when screens start or navigate up. Touch input is swallowed from creation until
 * 500 ms after each resume, and again from pause or startActivityForResult, so taps during
 * transitions are ignored. One wait dialog is shared by all instances through a static field.
 */
package com.valvodex.generic;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class GenericActivity extends FragmentActivity {
    protected GenericApplication application;
    protected SharedPreferences prefs;
    private boolean touchEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get shared application
        application = (GenericApplication) getApplicationContext();

        // Customise UI
        try {
            // Requesting a fixed orientation can throw IllegalStateException for some activities;
            // it is caught so creation continues in the default orientation.
            if (GenAppUtils.isDevicePhone()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (IllegalStateException ignored) {
            Log.w("Activity %s setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT) failed. This is expected for translucent activities", getLocalClassName());
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        touchEnabled = false;
    }

    protected void setCustomActionBar(int resId) {
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(resId);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Perform timed server actions
        Activity currentActivity = GenericApplication.getCurrentActivity();
        // Timed actions run only outside the puzzle screen and only when no other activity is
        // registered as current. When one screen opens another, the old one is still registered
        // during the new one's onStart, so the switch does not trigger them again.
        if (!(this instanceof GenPuzzleActivity) && (currentActivity == null || this.equals(currentActivity))) {
            GenConfigurationManager.getSharedManager().performTimedActions();
            GenInAppPurchaseManager.getSharedManager().performTimedActions();
            if (GenericApplication.getIsBackupAndRestoreSupported()) {
                GenCloudBackupManager.getSharedManager().performTimedActions();
            }
        }
        application.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        invalidateOptionsMenu();

        super.onResume();

        //enable touch once the animation has finished
        Handler handler = new Handler();
        // Touch is re-enabled 500 ms later so the entry animation can finish first;
        // dispatchTouchEvent discards input until then.
        handler.postDelayed(new Runnable() {
            public void run() {
                touchEnabled = true;
            }
        }, 500);

        application.setCurrentActivity(this);
    }


    @Override
    protected void onPause() {
        touchEnabled = false;

        // The dialog is dismissed and the static reference dropped on pause, so the next
        // showWaitDialog builds a dialog owned by whichever activity is then in front.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cleared only when this is still the registered activity: the next activity's onResume
        // runs before this onStop, and clearing unconditionally would erase its registration.
        if (this.equals(GenericApplication.getCurrentActivity())) {
            application.setCurrentActivity(null);
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        navigateUpActivity();
    }

    public void onUpPressed(View v) {
        navigateUpActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateUpActivity();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The parent comes from the declared parent activity; when none is declared this returns
     * without finishing, so Back and Up then do nothing.
     */
    protected void navigateUpActivity() {
        Intent upIntent = getParentActivityIntent();
        if (upIntent == null) {
            return;
        }

        if (shouldUpRecreateTask(upIntent)) {
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            // This activity is part of this app's task, so simply navigate up to the
            // logical parent activity.
            navigateUpTo(upIntent);
        }
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        GenConfigurationManager.getSharedManager().performTimedActions();
        GenInAppPurchaseManager.getSharedManager().performTimedActions();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as consumed, so while touch is disabled no view receives
        // it.
        if (touchEnabled) {
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }

    /**
     * Makes the volume and puzzle being played the current ones, then opens the puzzle screen,
     * using any registered subclass, on a synthesized parent stack.
     */
    protected void onNowSolving() {
        //readjust current volume and puzzle
        GenVolumesManager mManager = GenVolumesManager.getSharedManager();

        mManager.setCurrentVolumeId(mManager.getPlayingVolumeId());
        mManager.setCurrentPuzzleId(mManager.getPlayingPuzzleId());

        Intent intent = new Intent(this, (Class<?>)GenericApplication.getConcreteClass(GenPuzzleActivity.class));
        TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(intent)
                .startActivities();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    // show/hide wait dialog methods
    private static ProgressDialog waitDialog = null;

    /**
     * Reuses the shared dialog if it exists and only updates its message, so repeated calls change
     * the text without stacking dialogs; i is a string resource id.
     */
    public void showWaitDialog(int i) {
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(this);
        }
        waitDialog.setMessage(getString(i));
        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    /**
     * Dismisses but keeps the reference, so a later show on the same screen reuses the same
     * dialog.
     */
    public void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    public boolean isShowingWaitDialog() {
        return waitDialog != null && waitDialog.isShowing();
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * Touch stays disabled while the started activity is in front, until this one resumes again.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Log.e("GenericActivity startActivityForResult");
        super.startActivityForResult(intent, requestCode, options);

        touchEnabled = false;
    }
}
