/*
 * Application object that sets up crash reporting, keeps process-wide state and runs start-up work
 * once the first screen is showing. onCreate stores the application context in a static field that
 * several static getters depend on, then registers lifecycle callbacks: the first activity resume
 * schedules appInitialize, and a volume-list resume can show the welcome or auto-backup dialog.
 * appInitialize starts the managers' timed actions, watches reachability and loads the built-in
 * volumes that subclasses supply through builtinVolumes. Screens are created through
 * getConcreteClass so a subclass can substitute its own activity classes.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.xml.sax.SAXException;

/**
 * Crash reports are collected through ACRA with the listed fields and a dialog asking the user to
 * confirm; the numeric resource ids here are replaced with real string resources in onCreate.
 */
@ReportsCrashes(
        formUri = "http://crash-reports.example/acra_report.aspx",
        formKey = "",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = 1000,
        resDialogText = 1000,
        resDialogCommentPrompt = 1000,
        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.PACKAGE_NAME,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.BRAND,
                ReportField.PHONE_MODEL,
                ReportField.USER_COMMENT,
                ReportField.STACK_TRACE,
                ReportField.DISPLAY,
                ReportField.CRASH_CONFIGURATION,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.PRODUCT,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE
        })
public abstract class GenericApplication extends Application implements IPuzzleProgressCalculator{
    // Maps a default class's fully qualified name to the subclass to use in its place;
    // getConcreteClass reads it.
    protected static HashMap<String, Class<?>> concreteClasses = new HashMap<String, Class<?>>();

    private static Context context;
    private static Boolean appActiveFlag = true;
    private static Boolean isBackupAndRestoreSupported = false;
    private static Boolean isBackupAndRestoreSupportedChecked = false;

    private Activity currentActivity = null;
    private Handler initHandler = new Handler();

    public void onCreate() {
        super.onCreate();

        // ACRA is initialised first so that failures later in start-up are reported; its
        // configuration then swaps in the localized prompt strings.
        ACRA.init(this);
        ACRA.getConfig().setResToastText(R.string.AcraCrashToastText);
        ACRA.getConfig().setResDialogText(R.string.AcraCrashDialogText);
        ACRA.getConfig().setResDialogCommentPrompt(R.string.AcraCrashCommentPrompt);

        // Must be set before getAppResources, getCurrentActivity or getIsBackupAndRestoreSupported
        // run, since each dereferences this context.
        GenericApplication.context = getApplicationContext();
        Appirater.appLaunched(false);
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Keeps initialisation from being scheduled more than once if several resumes arrive
            // before the callbacks are unregistered.
            boolean initializing = false;
            @Override
            public void onActivityResumed(final Activity activity) {
                if (!initializing) {
                    GenVolumesManager.getSharedManager().setPuzzleProgressCalculator(GenericApplication.this);
                    // The 500 ms delay lets the first screen appear before the start-up work runs
                    // on the main thread.
                    initHandler.postDelayed(() -> appInitialize(), 500);
                    initializing = true;
                }
                if (activity instanceof GenVolumesListActivity) {
                    // A missing "AppWasRun" flag marks the first launch; firstTimeActions sets it
                    // once the welcome dialog is shown.
                    boolean appWasInstalled = GenericApplication.this.getSharedPreferences(GenAppUtils.getFamilyName(), 0).getBoolean("AppWasRun", false);
                    if (!appWasInstalled) {
                        GenericApplication.this.initHandler.postDelayed(() -> firstTimeActions(activity), 1000);
                        if (getIsBackupAndRestoreSupported()) {
                            // set first time auto backup suggest time to one week
                            GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(new Date().getTime() / 1000 + 604800);
                        }
                    } else if (getIsBackupAndRestoreSupported()) {
                        // Times are epoch seconds. The suggestion is shown only when the interval
                        // is Long.MAX_VALUE and the stored suggest time has passed; 7776000
                        // seconds is 90 days, so with now at 1,000,000 the next suggestion falls
                        // due after 8,776,000.
                        long currentTime = new Date().getTime() / 1000;
                        long suggestTime = GenCloudBackupManager.getSharedManager().getAutoBackupSuggestTime();
                        long autoBackupInterval = GenCloudBackupManager.getSharedManager().getAutoBackupInterval();
                        if (autoBackupInterval == Long.MAX_VALUE && currentTime > suggestTime) {
                            GenericApplication.this.initHandler.postDelayed(() -> suggestAutoBackup(activity), 1000);
                            // set next auto backup suggest time to 3 months
                            GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(currentTime + 7776000);
                        }
                    }
                }
                // The callbacks stay registered only while splash screens resume; the first resume
                // of any other activity removes them. The first-run and backup checks therefore
                // run at most once per process, and only if that activity is the volume list.
                if (!(activity instanceof GenSplashActivity)) {
                    GenericApplication.this.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }
        });
    }

    // Runs once, shortly after the first activity resumes. It starts the managers' timed actions
    // and network monitoring, then loads the built-in volumes and, if no volume is current yet,
    // selects the first volume and its first puzzle.
    protected void appInitialize() {
        Log.d("Generic Application: initial create started");

        GenConfigurationManager.getSharedManager().performTimedActions();
        GenInAppPurchaseManager.getSharedManager().performTimedActions();
        GenServerInfoManager.getSharedManager().performTimedActions();
        if (getIsBackupAndRestoreSupported()) {
            GenCloudBackupManager.getSharedManager().performTimedActions();
        }

        GenNetworkManager.getSharedManager().startMonitoring();
        // On each reachability change, the configuration and purchase timed actions run again if
        // the network is reachable, except while the puzzle screen is current.
        GenNotificationCenter.getSharedCenter().addObserver("systemReachabilityChanged", null, new GenNotificationCenter.Observer() {
            @Override
            public void onNotification(GenNotificationCenter.Notification notification) {
                if (GenNetworkManager.getSharedManager().isReachable()) {
                    Activity activity = GenericApplication.getCurrentActivity();
                    if (!(activity instanceof GenPuzzleActivity)) {
                        GenConfigurationManager.getSharedManager().performTimedActions();
                        GenInAppPurchaseManager.getSharedManager().performTimedActions();
                    }
                }
            }
        });

        // Initialize
        GenVolumesManager mManager = GenVolumesManager.getSharedManager();
        // Any exception from builtinVolumes or from the default selection is logged and swallowed,
        // so start-up continues with whatever state was reached.
        try {
            this.builtinVolumes();
            // When no volume is current yet, the first puzzle of the first volume becomes the
            // default.
            if (mManager.getCurrentVolume() == null) {
                GenVolumesManager.Volume mVolume = mManager.getFamily().getVolumeAtIndex(0);
                mManager.setCurrentVolumeId(mVolume.getVolumeId());
                mManager.setCurrentPuzzleId(mVolume.getPuzzleAtIndex(0).getPuzzleId());
            }
        } catch (Exception ex) {
            Log.e("Generic Application: Failed to build internal volumes. Error: %s", ex.getMessage());
        }

        Log.d("Generic Application: initial create and load completed");
    }

    // Shows a non-cancelable dialog whose positive button opens settings when backup is supported,
    // or the rules screen otherwise; Cancel only closes it.
    protected void firstTimeActions(Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        String title = String.format(getResources().getString(R.string.GenWelcomeAlertTitleFmt), GenAppUtils.getLocalizedFamilyName());
        if (getIsBackupAndRestoreSupported()) {
            dialogBuilder.setTitle(title)
                    .setMessage(R.string.GenRestoreTipAlertMessage)
                    .setCancelable(false)
                    .setNegativeButton(R.string.GenButtonTitleCancel, null)
                    .setPositiveButton(R.string.GenButtonTitleOpenSettings, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(activity, (Class<?>) GenericApplication.getConcreteClass(GenSettingsActivity.class));
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                        }
                    });
        } else {
            dialogBuilder.setTitle(title)
                    .setMessage(R.string.GenWelcomeAlertMessage)
                    .setCancelable(false)
                    .setNegativeButton(R.string.GenButtonTitleCancel, null)
                    .setPositiveButton(R.string.GenButtonTitleSeeRules,new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(activity, (Class<?>) GenericApplication.getConcreteClass(GenHelpActivity.class));
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                        }
                    });
        }
        AlertDialog mDialog = dialogBuilder.create();
        mDialog.show();

        // Mark app as run
        SharedPreferences mPrefs = getSharedPreferences(GenAppUtils.getFamilyName(), MODE_PRIVATE);
        // The run flag is written as soon as the dialog is shown, whichever button is pressed
        // later, so the welcome appears only on the first launch; apply writes asynchronously.
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putBoolean("AppWasRun", true);
        mEditor.apply();
    }

    // Opens the auto-backup settings screen on confirmation; the lifecycle callback handles when
    // it is shown and the next suggest time.
    protected void suggestAutoBackup(Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.GenAutoBackupAlertTitle)
                .setMessage(R.string.GenAutoBackupAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleOpenSettings, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(activity, (Class<?>) GenericApplication.getConcreteClass(GenSettingsAutoBackupActivity.class));
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                    }
                });

        AlertDialog mDialog = dialogBuilder.create();
        mDialog.show();
    }

    // Logs the path of f and, recursively, every entry beneath it; listFiles returns null for
    // non-directories or on I/O errors, which ends that branch.
    private void printDir(File f) {
        Log.d(f.getAbsolutePath());

        if (f.isFile()) return;
        File[] subDirs =  f.listFiles();
        if (subDirs == null ) return;
        for (File subDir : subDirs)
            printDir(subDir);
    }

    /**
     * Application context getter
     */
    public static Context getAppContext() {
        return GenericApplication.context;
    }

    /**
     * Returns the active flag and clears it
     */
    public static Boolean consumeActiveFlag() {
        // Returns true on the first call in the process and false on every later call.
        Boolean flag = GenericApplication.appActiveFlag;

        GenericApplication.appActiveFlag = false;
        return flag;
    }

    /**
     * Is backup and restore supported flag value
     */
    public static Boolean getIsBackupAndRestoreSupported() {
        // Reads the boolean resource once and caches it; requires context to have been set in
        // onCreate.
        if (isBackupAndRestoreSupportedChecked) return isBackupAndRestoreSupported;
        isBackupAndRestoreSupported = context.getResources().getBoolean(R.bool.isBackupAndRestoreSupported);
        isBackupAndRestoreSupportedChecked = true;
        return isBackupAndRestoreSupported;
    }

    // Static resource access
    public static Resources getAppResources() {
        return context.getResources();
    }

    public static Activity getCurrentActivity() {
        // Relies on the stored application context being this Application object.
        GenericApplication application = (GenericApplication) context;
        return application.currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public static Class<?> getConcreteClass(Class<?> defaultClass) {
        String defaultClassName = defaultClass.getName();

        // Example: with no entry for GenPuzzleActivity's name, GenPuzzleActivity itself is
        // returned; with an entry, the mapped subclass is returned.
        if (concreteClasses.containsKey(defaultClassName)) {
            defaultClass = concreteClasses.get(defaultClassName);
        }
        return defaultClass;
    }

    // Creates an instance of the concrete class for defaultClass. Null args selects the public
    // no-argument constructor. Otherwise the constructor must be public and declare exactly the
    // runtime classes of args, so one declared with a supertype or primitive parameter is not
    // found. Any failure, including a null element in args, is logged and yields null.
    public static Object createConcreteObject(Class<?> defaultClass, Object[] args) {
        Class<?> concreteClass = getConcreteClass(defaultClass);
        try {
            if (args == null) {
                return concreteClass.getConstructor().newInstance();
            }
            Class<?>[] argTypes = new Class[args.length];
            for (int i=0; i<args.length; i++) {
                argTypes[i] = (args[i].getClass());
            }

            return concreteClass.getConstructor(argTypes).newInstance(args);
        } catch (Exception ex) {
            Log.e("Concrete object creation failed for %s (%s)", defaultClass.getName(), args != null ? Arrays.toString(args) : "");
            return null;
        }
    }

    // Builtin volumes building
    protected abstract void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException;
}
