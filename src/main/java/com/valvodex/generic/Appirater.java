package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been used enough: at least USES_UNTIL_PROMPT launches
 * and SIG_EVENTS_UNTIL_PROMPT significant events (solved puzzles), counted from the first use,
 * and only while the user has neither rated nor declined. "Remind me later" starts both counts
 * again. The counts and answers live in the family's preferences.
 */
public final class Appirater {
    static final int USES_UNTIL_PROMPT = 10;
    static final int SIG_EVENTS_UNTIL_PROMPT = 5;

    private static final String PREF_USE_COUNT = "AppiraterUseCount";
    private static final String PREF_SIG_EVENT_COUNT = "AppiraterSignificantEventCount";
    private static final String PREF_RATED = "AppiraterRatedApp";
    private static final String PREF_DECLINED = "AppiraterDeclinedToRate";

    // The prompt on screen, so that it is not shown twice
    private static AlertDialog ratingDialog;

    private Appirater() {
    }

    /**
     * Counts a launch; prompts at once when allowed and the conditions are met.
     */
    public static void appLaunched(boolean canPromptForRating) {
        increment(PREF_USE_COUNT);
        if (canPromptForRating) checkRatingConditionsAndPrompt();
    }

    /**
     * Counts a significant event (a solved puzzle); prompts at once when allowed and the
     * conditions are met.
     */
    public static void userDidSignificantEvent(boolean canPromptForRating) {
        increment(PREF_SIG_EVENT_COUNT);
        if (canPromptForRating) checkRatingConditionsAndPrompt();
    }

    /**
     * Shows the prompt over the current activity if the conditions are met and it is not already
     * showing.
     */
    public static void checkRatingConditionsAndPrompt() {
        Activity activity = GenericApplication.getCurrentActivity();
        if (activity == null || activity.isFinishing()) return;
        if (ratingDialog != null && ratingDialog.isShowing()) return;
        if (!ratingConditionsHaveBeenMet()) return;
        showRatingAlert(activity);
    }

    private static SharedPreferences preferences() {
        return GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);
    }

    private static void increment(String key) {
        SharedPreferences prefs = preferences();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    private static boolean ratingConditionsHaveBeenMet() {
        SharedPreferences prefs = preferences();
        if (prefs.getBoolean(PREF_RATED, false) || prefs.getBoolean(PREF_DECLINED, false)) return false;
        return prefs.getInt(PREF_USE_COUNT, 0) >= USES_UNTIL_PROMPT
                && prefs.getInt(PREF_SIG_EVENT_COUNT, 0) >= SIG_EVENTS_UNTIL_PROMPT;
    }

    private static void showRatingAlert(final Activity activity) {
        String appName = GenAppUtils.getLocalizedFamilyName();
        ratingDialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.AppiraterAlertTitleFmt, appName))
                .setMessage(activity.getString(R.string.AppiraterAlertMessageFmt, appName))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.AppiraterButtonTitleRateFmt, appName), (dialog, which) -> {
                    preferences().edit().putBoolean(PREF_RATED, true).apply();
                    openStorePage(activity);
                })
                .setNeutralButton(R.string.AppiraterButtonTitleLater, (dialog, which) -> {
                    preferences().edit().putInt(PREF_USE_COUNT, 0).putInt(PREF_SIG_EVENT_COUNT, 0).apply();
                })
                .setNegativeButton(R.string.AppiraterButtonTitleNo, (dialog, which) -> {
                    preferences().edit().putBoolean(PREF_DECLINED, true).apply();
                })
                .create();
        ratingDialog.show();
    }

    // The market: link first, the store's web page when no app handles it
    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
