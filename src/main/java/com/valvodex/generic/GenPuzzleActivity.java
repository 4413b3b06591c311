/*
 * Runs a Cocos2d-x puzzle screen. onCreate copies the manager's current volume and puzzle ids into
 * its playing ids, then hands the playing puzzle's id to the native library. Menu items, dialogs
 * and activity results become native calls queued on the GL thread, and answers travel back
 * through the static callbacks onNativePuzzleChanged and onNativeAlertCursorTip. Those callbacks
 * reach the screen through the static currentPuzzleActivity, which onCreate sets and onDestroy
 * clears, and post their UI work with runOnUiThread. An optional alternate bar sits either under
 * the action bar container or in the content view; it slides in and out, and its height goes to
 * native code as the puzzle's bottom inset.
 */
package com.valvodex.generic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GenPuzzleActivity extends Cocos2dxActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell a
     * settings result from an actions-screen result.
     */
    protected static final int ACTION_RESULT_CODE = 1;
    protected static final int SETTINGS_RESULT_CODE = 2;
    /**
     * Change types that native code passes to onNativePuzzleChanged. In this class,
     * NATIVE_CHANGE_USER together with a solved state triggers the play-time read and the
     * congratulations dialog, and NATIVE_CHANGE_NONE fades out the load overlay.
     */
    private static final int NATIVE_CHANGE_NONE = 0;
    private static final int NATIVE_CHANGE_USER = 1;
    private static final int NATIVE_CHANGE_SOLVE = 2;
    private static final int NATIVE_CHANGE_CLEAR = 3;

    /**
     * Resolved in onCreate after the current ids are copied into the playing slots; onResume reads
     * its save to decide whether to queue nativeRestart.
     */
    private GenVolumesManager.Puzzle playingPuzzle;
    /**
     * Lets the static native callbacks reach the live activity. onCreate sets it and onDestroy
     * clears it only while it still points at that instance, so a screen being destroyed never
     * wipes a newer screen's registration.
     */
    protected static GenPuzzleActivity currentPuzzleActivity = null;
    /**
     * These four flags mirror native state. onNativePuzzleChanged writes them on the UI thread,
     * and the menu, the touch gate and the actions screen read them.
     */
    protected boolean isPuzzleSolved = false;
    protected boolean isPuzzleCleared = false;
    protected boolean isPuzzleWithUndo = false;
    protected boolean isPuzzleWithRedo = false;
    /**
     * Pixel value sent to nativeSetBottomInset: the bar's height while a bottom bar is shown, 0
     * for a top bar or a hidden bar.
     */
    protected int puzzleBottomInset = 0;

    /**
     * Records whether the ACTION_DOWN of the current gesture was forwarded, so the rest of that
     * gesture skips the solved and touch-enabled checks and follows the same decision.
     */
    private boolean touchDownDispatched = false;
    /**
     * Root of the inflated alternate bar wrapper; it stays null until setAlternateActionBar runs,
     * and every bar method returns early while it is null.
     */
    private View alternateBar = null;
    protected boolean isAlternateBarPinned = false;
    protected boolean isAlternateBarTouched = false;
    /**
     * Picks the parent view (content or action bar container) and the slide direction. A bottom
     * bar is forced to pinned whenever it is shown.
     */
    protected boolean isAlternatBarBottom = false;
    protected boolean isAlternatBarHidden = true;
    /**
     * Plain view using the background drawable, added over the GL frame in init. It covers the
     * board until the first NATIVE_CHANGE_NONE callback fades it out.
     */
    private View loadOverlayView = null;
    /**
     * Stays false until the enter transition ends; until then the bar uses the slide_none
     * animation instead of a visible slide.
     */
    protected boolean isReady = false;

    static {
        // Loads the "game" library when the class is initialised, before any native method below
        // can be called.
        System.loadLibrary("game");
    }

    /**
     * Implemented in the loaded library. Commands are queued with runOnGLThread, while
     * onNativePuzzleChanged calls the query methods directly on whatever thread invokes it.
     */
    protected static native int nativeGetBottomInset();
    protected static native void nativeSetBottomInset(int bottomInset);
    protected static native void nativeSetPuzzle(String puzzleId);
    protected static native boolean nativeIsSolved();
    protected static native boolean nativeIsCleared();
    protected static native boolean nativeHasUndo();
    protected static native boolean nativeHasRedo();
    protected static native void nativeUndo();
    protected static native void nativeRedo();
    protected static native void nativeRestart();
    protected static native void nativeSolve();
    protected static native void nativeShowErrors();
    protected static native void nativeSettingsChanged();
    protected static native long nativeGetPlayTime();
    protected static native int nativeGetErrorsCount();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomActionBar(R.layout.activity_puzzle_view_action_bar);

        currentPuzzleActivity = this;

        // The badge shows the count as text, for example 3 becomes "3" and is visible; at 0 it is
        // INVISIBLE, so it keeps its layout space.
        int moreVolumes = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
        TextView badge = getActionBar().getCustomView().findViewById(R.id.backBadge);
        badge.setText(String.format("%d", moreVolumes));
        badge.setVisibility(moreVolumes > 0 ? View.VISIBLE : View.INVISIBLE);

        // Subclass hook, empty here; it also runs again after settings return RESULT_OK.
        loadPreferences(getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE));

        GenVolumesManager manager = GenVolumesManager.getSharedManager();

        // These objects and ids are captured before the playing ids are overwritten, and only the
        // error log below uses them.
        GenVolumesManager.Volume curVol = manager.getCurrentVolume();
        String curVolId = curVol != null ? curVol.getVolumeId() : "";
        GenVolumesManager.Volume plVol = manager.getPlayingVolume();
        String plVolId = plVol != null ? plVol.getVolumeId() : "";
        GenVolumesManager.Puzzle curPuz = manager.getCurrentPuzzle();
        String curPuzId = curPuz != null ? curPuz.getPuzzleId() : "";

        // Saves the old playing ids for the log, then makes the current volume and puzzle the
        // playing ones so getPlayingPuzzle resolves the chosen puzzle.
        String plVolIdPre = manager.getPlayingVolumeId();
        manager.setPlayingVolumeId(manager.getCurrentVolumeId());
        String plPuzIdPre = manager.getPlayingPuzzleId();
        manager.setPlayingPuzzleId(manager.getCurrentPuzzleId());
        playingPuzzle =  manager.getPlayingPuzzle();
        // When no puzzle resolves, the manager state is logged and the activity finishes.
        // Execution still continues to the rules-suggestion block below, because finish does not
        // return early.
        if (playingPuzzle == null) {
            Log.e("Error! playing puzzle object is null");

            if (curVol == null)
                Log.e("Volume info: current volume is null");
            else
                Log.e("Volume Id: current volumeId from object: %s", curVolId);

            if (plVol == null)
                Log.e("Volume info: playing volume is null");
            else
                Log.e("Volume Id: playing volumeId from object: %s", plVolId);

            if (curPuz == null)
                Log.e("Puzzle info: current puzzle is null");
            else
                Log.e("Puzzle Id: current puzzleId from object: %s", curPuzId);

            Log.e("VolumeId info: current %s, playing %s", manager.getCurrentVolumeId(), plVolIdPre);
            Log.e("PuzzleId info: current %s, playing %s", manager.getCurrentPuzzleId(), plPuzIdPre);

            finish();
        }
        else {
            // Tells native code which puzzle to load; its first change callback later removes the
            // load overlay.
            nativeSetPuzzle(playingPuzzle.getPuzzleId());
        }

        // The first-run rules offer only happens when backup and restore is supported, and it is
        // tracked by a flag in preferences named after the family.
        if (GenericApplication.getIsBackupAndRestoreSupported()) {

            Context context = GenericApplication.getAppContext();
            SharedPreferences preferences = context.getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);

            // The flag is stored as true at once, so the offer is recorded even if the screen
            // closes before the delayed dialog appears.
            Boolean firstAppLunch = !preferences.getBoolean("RulesWereSuggested", false);
            if (firstAppLunch) {
                int delay = 1000;
                // Handler() binds to the calling thread's looper, here the main thread, so
                // firstTimeRules runs on the UI thread 1000 ms later.
                Handler handler = new Handler();
                final Activity activity = this;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        firstTimeRules(activity);
                    }
                }, delay);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("RulesWereSuggested", true);
                editor.apply();
            }
        }
    }

    /**
     * Receives the Cocos2dxPrefsFile store; onCreate and a successful settings result both call
     * it.
     */
    protected void loadPreferences(SharedPreferences preferences) {
    }

    /**
     * Non-cancelable tip dialog: Close only dismisses it, and the rules button opens help through
     * showHelp.
     */
    protected void firstTimeRules(Activity currentActivity){

        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle(R.string.GenTipAlertTitle)
                .setMessage(R.string.GenWelcomeAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleClose, null)
                .setPositiveButton(R.string.GenButtonTitleSeeRules, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showHelp();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public void onEnterAnimationComplete() {

        super.onEnterAnimationComplete();
        // From now on, showing and hiding the bar uses real slide animations instead of
        // slide_none.
        isReady = true;
    }

    /**
     * Inflates the fixed wrapper layout, attaches it with layoutAlternateBar, and inflates the
     * caller's layoutId into its alternateWrap child. The bar starts INVISIBLE and appears only
     * through showAlternateBar, which attaches it again in case isAlternatBarBottom has changed.
     */
    protected void setAlternateActionBar(int layoutId) {

        if ((alternateBar = getLayoutInflater().inflate(R.layout.activity_puzzle_view_alternate_bar, null)) != null)
        {
            layoutAlternateBar();

            ViewGroup wrapView = alternateBar.findViewById(R.id.alternateWrap);
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(layoutId, wrapView);
            // This listener records whether a press reached the wrapper itself, which
            // dispatchTouchEvent reads before hiding an unpinned bar.
            wrapView.setOnTouchListener(alternateBarTouchListener);

            alternateBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the platform's "content" or "action_bar_container" view by resource name and moves
     * the bar only when the target parent differs from its current one.
     */
    private void layoutAlternateBar() {

        ViewGroup parent = null;
        if (isAlternatBarBottom) {
            parent = findViewById(getResources().getIdentifier("content", "id", "android"));
        }
        else {
            parent = findViewById(getResources().getIdentifier("action_bar_container", "id", "android"));
        }

        ViewGroup oldParent = (ViewGroup)alternateBar.getParent();
        if (oldParent != parent) {
            if (oldParent != null)
                oldParent.removeView(alternateBar);

            TypedValue val = new TypedValue();
            // Falls back to 144 px when the theme gives no actionBarSize; otherwise that dimension
            // is converted to pixels for the current display.
            int barHeight = 144;
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, val, true)) {
                barHeight = TypedValue.complexToDimensionPixelSize(val.data, getResources().getDisplayMetrics());
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
            // Full width and anchored to the bottom edge of whichever parent was chosen.
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            parent.addView(alternateBar, lp);
        }
    }

    @Override
    public void init() {

        // The Cocos2dx edit text is hidden right after the base init has created it.
        super.init();
        Cocos2dxEditText editText = Cocos2dxGLSurfaceView.getInstance().getCocos2dxEditText();
        editText.setVisibility(View.GONE);

        // The null check keeps a repeated init from stacking a second overlay into mFrameLayout.
        if (loadOverlayView == null)
        {
            loadOverlayView = new View(this);
            loadOverlayView.setBackgroundResource(R.drawable.background);
            mFrameLayout.addView(loadOverlayView);
        }
    }

    @Override
    protected void onDestroy() {

        // Compares against this instance so a newer puzzle screen that has already registered
        // keeps its pointer.
        if (currentPuzzleActivity == this)
            currentPuzzleActivity = null;

        super.onDestroy();
    }

    /**
     * Because a ViewGroup's own listener only sees a press that no child consumed first,
     * isAlternateBarTouched becomes true only for presses on empty wrapper space. Returning true
     * consumes every such event, so it goes no further.
     */
    private View.OnTouchListener alternateBarTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent e) {

            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                isAlternateBarTouched = true;
            }
            else if (e.getAction() == MotionEvent.ACTION_UP) {
                isAlternateBarTouched = false;
            }

            return true;
        }
    };

    /**
     * Toggles the pin and swaps its icon. Unpinning hides the bar at once, while pinning keeps it
     * open through outside touches.
     */
    private View.OnClickListener onPinButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ImageButton b = (ImageButton)v;

            isAlternateBarPinned = !isAlternateBarPinned;
            b.setImageResource(isAlternateBarPinned ?
                    R.drawable.barbutton_pinned :
                    R.drawable.barbutton_unpinned);

            if (!isAlternateBarPinned)
                hideAlternateBar();
        }
    };

    /**
     * Decides each gesture at ACTION_DOWN and keeps that decision until ACTION_UP. Events are
     * blocked while touch is disabled. After a solve, touches below the action bar height are
     * swallowed, and their ACTION_UP navigates up; for example, with a 144 px bar, a tap at y=600
     * leaves the screen. Blocked events still return true.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        boolean dispatch = touchDownDispatched;
        boolean handled = true;
        if (!dispatch)
        {
            if (!isTouchEnabled())  {
                dispatch = false;
            }
            else {
                if (getActionBar().getHeight() > e.getY() || !isPuzzleSolved) {
                    dispatch = true;
                }
                else {
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        navigateUpActivity();
                    }

                    dispatch = false;
                }
            }
        }

        // While an unpinned bar is showing, touches below the action bar band are swallowed and
        // their ACTION_UP hides the bar. This applies even mid-gesture, because it runs after the
        // touchDownDispatched shortcut.
        if (alternateBar != null && !isAlternateBarPinned && !isAlternatBarHidden) {
            if (getActionBar().getHeight() > e.getY()) {
                View alternateBarWrapper = findViewById(R.id.alternateWrap);
                int[] pos = new int[2];
                alternateBarWrapper.getLocationOnScreen(pos);
                Rect rect = new Rect(pos[0], pos[1], pos[0] + alternateBarWrapper.getWidth(),  pos[1] + alternateBarWrapper.getHeight());
                // Inside the band, an ACTION_UP within the wrapper hides the bar only when the
                // wrapper itself did not take the press, for example a tap handled by a child
                // button.
                if (!isAlternateBarTouched && e.getAction() == MotionEvent.ACTION_UP && rect.contains((int)e.getX(), (int)e.getY())) {
                    hideAlternateBar();
                }
            }
            else {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    hideAlternateBar();
                }

                dispatch = false;
            }
        }

        // Stores the ACTION_DOWN decision for the rest of the gesture; ACTION_UP resets it so the
        // next gesture is checked afresh.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownDispatched = dispatch;
        }
        else if (e.getAction() == MotionEvent.ACTION_UP) {
            touchDownDispatched = false;
        }

        return dispatch ? super.dispatchTouchEvent(e) : handled;
    }

    /**
     * Queues the runnable on the GL thread and blocks the caller on a one-count latch until it has
     * run. It returns false if the wait is interrupted, and the runnable may still run later.
     * Calling it from the GL thread itself would block the thread that has to run the runnable.
     */
    public final boolean runOnGLThreadAndWait(final Runnable runnable) {
        boolean isDone = true;
        final CountDownLatch signal = new CountDownLatch(1);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                signal.countDown();
            }
        });
        try {
            signal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            isDone = false;
        }

        return isDone;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.puzzle_activity_menu, menu);
        // The base class may add its own items after this menu is inflated.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Undo and redo are enabled only while the puzzle is unsolved and native code reports history.
     * A disabled icon is dimmed to alpha 130 of 255, and an enabled one is reset to 255 on each
     * pass.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem undoItem = menu.findItem(R.id.barbutton_undo);
        boolean enabled = !isPuzzleSolved && isPuzzleWithUndo;
        undoItem.setEnabled(enabled);
        Drawable icon = undoItem.getIcon();
        icon.setAlpha(enabled ? 255 : 130);

        MenuItem redoItem = menu.findItem(R.id.barbutton_redo);
        enabled = !isPuzzleSolved && isPuzzleWithRedo;
        redoItem.setEnabled(enabled);
        Drawable redoIcon = redoItem.getIcon();
        redoIcon.setAlpha(enabled ? 255 : 130);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Refreshes undo and redo state each time the screen returns to the front.
        invalidateOptionsMenu();
        // A puzzle with no save gets nativeRestart queued on the GL thread; the call is not
        // awaited.
        if (playingPuzzle.getSave() == null){
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeRestart();
                }
            });
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Undo and redo are queued without waiting, so the menu refresh below still sees the old
        // flags until native code calls onNativePuzzleChanged.
        if (item.getItemId() == R.id.barbutton_undo) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeUndo();
                }
            });
        }
        else if (item.getItemId() == R.id.barbutton_redo) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeRedo();
                }
            });
        }
        else if (item.getItemId() == R.id.barbutton_actions) {

            // The actions screen receives the solved state, and also the play time when the timer
            // setting is on and the puzzle is unsolved.
            final Intent intent = new Intent(this, GenPuzzleActionsActivity.class);
            intent.putExtra("solved", isPuzzleSolved);

            // Fill extra info if it's present
            if (GenSettingsActivity.getShowTime() && !isPuzzleSolved) {
                // The synchronous GL call ensures the "time" extra is already in the intent when
                // startActivityForResult runs on the next line.
                runOnGLThreadAndWait(new Runnable() {
                    @Override
                    public void run() {
                        long time = nativeGetPlayTime();
                        intent.putExtra("time", time);
                    }
                });
            }
            startActivityForResult(intent, ACTION_RESULT_CODE);

            // Passing zero for both animations turns off the transition to the actions screen.
            overridePendingTransition(0, 0);
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        // Runs for every item, including ones handed to the base class.
        invalidateOptionsMenu();

        return handled;
    }

    /**
     * Subclass hook that receives the alternateWrap view holding the caller's layout, on each show
     * or invalidate.
     */
    protected void onPrepareAlternateBar(View alternateBar) {

    }

    /**
     * Lets subclasses refresh the bar's contents after state changes; it does nothing before
     * setAlternateActionBar.
     */
    protected void invalidateAlternateBar() {

        if (alternateBar != null) {
            prepareAlternateBar();
        }
    }

    /**
     * The bottom bar hides its pin button and drops the click listener, since showAlternateBar
     * always pins it. The top bar shows the pin with the current state, then refreshes the badge
     * the same way onCreate does.
     */
    private void prepareAlternateBar() {

        if (alternateBar != null) {
            ImageButton pinButton = alternateBar.findViewById(R.id.barbutton_pin);
            if (pinButton != null) {
                if (isAlternatBarBottom) {
                    pinButton.setOnClickListener(null);
                    pinButton.setVisibility(View.INVISIBLE);
                } else {
                    pinButton.setOnClickListener(onPinButtonClickListener);
                    pinButton.setImageResource(isAlternateBarPinned ?
                            R.drawable.barbutton_pinned :
                            R.drawable.barbutton_unpinned);
                    pinButton.setVisibility(View.VISIBLE);
                }
            }

            TextView backBadge = alternateBar.findViewById(R.id.backBadge);
            if (backBadge != null) {
                int moreVolumes = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
                backBadge.setText(String.format("%d", moreVolumes));
                backBadge.setVisibility(moreVolumes > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            View v = alternateBar.findViewById(R.id.alternateWrap);
            if (v != null) {
                onPrepareAlternateBar(v);
            }
        }
    }

    /**
     * Does nothing when there is no bar or it is already visible. The options menu is refreshed,
     * the bar is attached again under the right parent, and its contents are prepared before the
     * animation starts.
     */
    protected void showAlternateBar() {
        if (alternateBar != null && isAlternatBarHidden) {

            isAlternatBarHidden = false;
            if (isAlternatBarBottom)
                isAlternateBarPinned = true;

            invalidateOptionsMenu();
            layoutAlternateBar();
            prepareAlternateBar();

            Animation animation;
            if (isAlternatBarBottom) {
                if (isReady) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
                } else {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_none);
                }
                // The bar's current laid-out height becomes the inset, for example 144 px gives
                // nativeSetBottomInset(144); a top bar sends 0.
                puzzleBottomInset = alternateBar.getHeight();
            }
            else {
                if (isReady) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
                }
                else {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_none);
                }
                puzzleBottomInset = 0;
            }

            // The bar turns visible when the slide starts, and the inset reaches native code only
            // when the slide ends, so the puzzle area shrinks after the bar is in place.
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    alternateBar.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationEnd(Animation animation) {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeSetBottomInset(puzzleBottomInset);
                        }
                    });
                }
            });

            alternateBar.startAnimation(animation);
        }
    }

    /**
     * Does nothing unless the bar is showing. Hiding always unpins the bar, so the next top bar
     * shows unpinned.
     */
    protected void hideAlternateBar() {
        if (alternateBar != null && !isAlternatBarHidden) {

            isAlternatBarHidden = true;
            isAlternateBarPinned = false;

            invalidateOptionsMenu();

            Animation animation;
            if (isAlternatBarBottom) {
                if (isReady) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
                }
                else {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_none);
                }
            }
            else {
                if (isReady) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
                }
                else {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_none);
                }
            }

            // The inset goes back to 0 in both positions, and native code gets it when the slide
            // starts, so the puzzle regains space while the bar slides out; the bar becomes
            // invisible at the end.
            puzzleBottomInset = 0;

            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeSetBottomInset(puzzleBottomInset);
                        }
                    });
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    alternateBar.setVisibility(View.INVISIBLE);
                }
            });
            alternateBar.startAnimation(animation);
        }
    }

    /**
     * The message is formatted with the count, and only a positive count adds the button that
     * queues nativeShowErrors. For example, 0 errors gives a dialog with Close only.
     */
    protected void showErrorsAlert(int errorsCount) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.AllCheckPuzzleAlertTitle)
                .setMessage(String.format(getString(R.string.AllCheckPuzzleAlertMessage), errorsCount))
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleClose, null);
        if (errorsCount > 0) {
            builder.setPositiveButton(R.string.AllButtonTitleShowErrors, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeShowErrors();
                        }
                    });
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A settings result counts only with RESULT_OK: the menu is refreshed, preferences are
        // reloaded, and nativeSettingsChanged is queued on the GL thread.
        if (requestCode == SETTINGS_RESULT_CODE) {

            if (resultCode == RESULT_OK) {

                invalidateOptionsMenu();
                loadPreferences(getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE));

                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeSettingsChanged();
                    }
                });
            }
        }
        else if (requestCode == ACTION_RESULT_CODE) {

            if (resultCode == RESULT_OK) {

                // The actions screen's choice arrives as the "key" string extra; an unknown key
                // does nothing.
                final String key = data.getStringExtra("key");
                // Solve and restart both ask for confirmation first and queue their native call
                // only from the positive button.
                if (key.equals("solve")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.GenWarningAlertTitle)
                            .setMessage(R.string.GenSolvePuzzleWarningAlertMessage)
                            .setCancelable(false)
                            .setNegativeButton(R.string.GenButtonTitleCancel, null)
                            .setPositiveButton(R.string.GenButtonTitleSolve, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            nativeSolve();
                                        }
                                    });
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else if (key.equals("restart")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.GenWarningAlertTitle)
                            .setMessage(R.string.GenRestartPuzzleWarningAlertMessage)
                            .setCancelable(false)
                            .setNegativeButton(R.string.GenButtonTitleCancel, null)
                            .setPositiveButton(R.string.GenButtonTitleRestart, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            nativeRestart();
                                        }
                                    });
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else if (key.equals("check")) {

                    // The error count is read on the GL thread, then the alert is posted back to
                    // the UI thread. A negative count shows no dialog.
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            final int errors = nativeGetErrorsCount();
                            if (errors >= 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorsAlert(errors);
                                    }
                                });
                            }
                        }
                    });
                }
                else if (key.equals("info")) {
                    showInfo();
                }
                else if (key.equals("settings")) {
                    showSettings();
                }
                else if (key.equals("help")) {
                    showHelp();
                }
            }
        }
    }

    /**
     * Opens the help screen.
     */
    private void showHelp() {

        // The activity class to launch comes from GenericApplication.getConcreteClass for
        // GenHelpActivity. Help slides down while the current screen stays still.
        Class cls = GenericApplication.getConcreteClass(GenHelpActivity.class);
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    private void showSettings() {

        Class cls = GenericApplication.getConcreteClass(GenSettingsActivity.class);
        Intent intent = new Intent(this, cls);
        // Started for a result so that a RESULT_OK return reloads preferences and notifies native
        // code.
        startActivityForResult(intent, SETTINGS_RESULT_CODE);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    /**
     * Builds the info text from the current puzzle. The default lines hold the variant and family,
     * then size, then id, then difficulty with the title appended on that same line. The title
     * part is empty when the puzzle name is empty.
     */
    private void showInfo() {

        String variantName = "";
        String size = "";
        String id = "";
        String difficulty = "";
        String title = "";

        GenVolumesManager.Puzzle currentPuzzle = GenVolumesManager.getSharedManager().getCurrentPuzzle();

        variantName = getString(R.string.GenPuzzleInfoNameFmt, GenAppUtils.getLocalizedVariantName(currentPuzzle.getVariant()), GenAppUtils.getLocalizedFamilyName());
        String sizeStr = currentPuzzle.getSize();
        size = getString(R.string.GenPuzzleInfoSizeFmt, sizeStr);

        String puzzleId = currentPuzzle.getPuzzleId();
        id = getString(R.string.GenPuzzleInfoIdFmt, puzzleId);
        String puzzleDifficulty = currentPuzzle.getDifficulty();
        difficulty = getString(R.string.GenPuzzleInfoDifficultyFmt, puzzleDifficulty);

        String puzzleTitle = currentPuzzle.getName();
        title = puzzleTitle.isEmpty() ? "" : getString(R.string.GenPuzzleInfoTitleFmt, puzzleTitle);

        // Multi-sudoku builds show the family name alone and take the size from the first
        // dot-separated model field. For example, model "9.x" gives size "9", while model "."
        // splits into no fields and keeps the default size.
        if (GenericApplication.getAppContext().getResources().getBoolean(R.bool.isMultiSudoku)){

            variantName = GenAppUtils.getLocalizedFamilyName();
            String model = currentPuzzle.getModel();
            if (model.length() > 0){
                // split takes a regex, so the dot is escaped; an unescaped dot would match every
                // character.
                String[] puzzleParameters = model.split("\\.");
                if (puzzleParameters.length > 0) {
                    sizeStr = puzzleParameters[0];
                    size = getString(R.string.SudPuzzleInfoSizeFmt, sizeStr);
                }
            }
        }

        // Dot-a-Pix builds choose the multi-line label when the variant is "3" or any model field
        // equals "3". For example, model "40.3" splits into "40" and "3" and is multi-line.
        if (GenericApplication.getAppContext().getResources().getBoolean(R.bool.isDot_a_Pix)) {

            boolean isMultiLine = false;
            String puzzleVariant = currentPuzzle.getVariant();
            if (puzzleVariant != null && puzzleVariant.equals("3")){
                isMultiLine = true;
            }
            else {
                String puzzleModel = currentPuzzle.getModel();
                if (puzzleModel.length() > 0){
                    String[] puzzleParameters = puzzleModel.split("\\.");
                    if (puzzleParameters.length > 0){

                        for (int i = 0; i < puzzleParameters.length; i++) {
                            String parameter = puzzleParameters[i];
                            if (parameter.equals("3")){
                                isMultiLine = true;
                                break;
                            }
                        }
                    }
                }
            }
            variantName = getString(isMultiLine ? R.string.DapPuzzleMultiLine : R.string.DapPuzzleSingleLine);

            int puzzleDots = currentPuzzle.getDots();
            if (puzzleDots > 0) {
                // Locale.ROOT keeps the dot count in ASCII digits whatever the device locale. A
                // count of 0 or less keeps the default size line.
                String dotsNumber = String.format(Locale.ROOT, "%d", puzzleDots);
                size = getString(R.string.DapPuzzleInfoSizeFmt, dotsNumber);
            }
        }

        final String puzzleInfo = String.format("%s\n%s\n%s\n%s%s", variantName, size, id, difficulty, title);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.GenPuzzleInfoAlertTitle)
                .setMessage(puzzleInfo)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleClose, null)
                .setPositiveButton(R.string.GenButtonTitleCopy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The copy button places exactly the text shown in the dialog on the
                        // clipboard, labelled with the dialog title.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(getString(R.string.GenPuzzleInfoAlertTitle), puzzleInfo);
                        clipboard.setPrimaryClip(clip);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * With the timer setting on, playTime is split as seconds into hours, minutes and seconds; for
     * example, 3725 gives 1, 2 and 5. Otherwise the message has no time, and the puzzle name is
     * the dialog title.
     */
    private void showCongratulations(long playTime) {

        GenVolumesManager.Puzzle currentPuzzle = GenVolumesManager.getSharedManager().getCurrentPuzzle();

        Resources res = this.getResources();
        String content;

        if (GenSettingsActivity.getShowTime()) {
            content = String.format(
                    res.getString(R.string.AllCongratulationsAlertMessageWithTimer),
                    playTime/3600,
                    playTime%3600/60,
                    playTime%60);
        } else {
            content = res.getString(R.string.AllCongratulationsAlertMessage);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(currentPuzzle.getName())
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.GenButtonTitleOk, null);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Returns the default display's rotation value, or -1 when no puzzle screen is registered or
     * it has no display.
     */
    public static final int getNativeDeviceOrientation() {
        if (currentPuzzleActivity != null) {
            Display display = currentPuzzleActivity.getWindowManager().getDefaultDisplay();
            if (display != null) {
                return display.getRotation();
            }
        }

        return -1;
    }

    /**
     * Reads solved, cleared and undo/redo state on the calling thread and copies it into finals
     * for the UI post. Play time is read only for a user change that solved the puzzle, so a solve
     * through nativeSolve shows no congratulations.
     */
    public static void onNativePuzzleChanged(int changeType) {

        final boolean isSolved = nativeIsSolved();
        final boolean isCleared = nativeIsCleared();
        final boolean hasUndo = nativeHasUndo();
        final boolean hasRedo = nativeHasRedo();
        long time = 0;
        if (changeType == NATIVE_CHANGE_USER && isSolved) {
            time = nativeGetPlayTime();
        }
        final long playTime = time;

        if (currentPuzzleActivity != null) {

            // The subclass hook runs on the calling thread, before the UI update and without
            // waiting for it.
            currentPuzzleActivity.onNativePuzzleChangedExt(changeType);

            currentPuzzleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Checked again because the screen may be destroyed between posting and
                    // running.
                    if (currentPuzzleActivity != null) {

                        currentPuzzleActivity.isPuzzleSolved = isSolved;
                        currentPuzzleActivity.isPuzzleCleared = isCleared;
                        currentPuzzleActivity.isPuzzleWithUndo = hasUndo;
                        currentPuzzleActivity.isPuzzleWithRedo = hasRedo;

                        // Only a positive play time shows the dialog; for example, a user solve
                        // after 95 s congratulates, while a time of 0 does not.
                        if (playTime > 0)
                            currentPuzzleActivity.showCongratulations(playTime);

                        currentPuzzleActivity.invalidateOptionsMenu();

                        // A solved puzzle always hides the alternate bar, which also unpins it.
                        if (currentPuzzleActivity.isPuzzleSolved)
                            currentPuzzleActivity.hideAlternateBar();

                        if (currentPuzzleActivity.loadOverlayView != null && currentPuzzleActivity.loadOverlayView.getVisibility() == View.VISIBLE){
                            // Only a NATIVE_CHANGE_NONE callback fades the overlay, and only while
                            // it is still visible. Any running fade is cancelled, alpha goes to 0
                            // over 400 ms, and then the view is set to GONE.
                            if (changeType == NATIVE_CHANGE_NONE){
                                currentPuzzleActivity.loadOverlayView.animate().cancel();
                                currentPuzzleActivity.loadOverlayView.animate().setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (currentPuzzleActivity != null) {
                                            currentPuzzleActivity.loadOverlayView.setVisibility(View.GONE);
                                        }
                                    }
                                }).alpha(0.0f).setDuration(400L).start();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the cursor tip dialog to the UI thread; it does nothing when no puzzle screen is
     * registered.
     */
    public static void onNativeAlertCursorTip() {

        if (currentPuzzleActivity != null) {
            currentPuzzleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(currentPuzzleActivity);
                    builder.setTitle(R.string.GenTipAlertTitle)
                            .setMessage(R.string.GenCursorTipAlertMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.GenButtonTitleOk, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Empty hook for subclasses. It is called on the thread that delivered onNativePuzzleChanged,
     * not on the UI thread.
     */
    protected void onNativePuzzleChangedExt(int changeType) {

    }
}
