/*
 * Robolectric tests that drive the app's backup, backup list, auto backup, restore and library
 * screens end to end against Drive. The test acts as the host. answer pauses and stops the
 * activity, takes the intent it started for a result, then restarts it, delivers a reply and
 * resumes it. Before each test, setUp clears the managers' singletons so they are rebuilt for the
 * new application, and it sets the device id the backups are tagged with. waitFor polls with real
 * sleeps and main looper idles, because background work reports back through the main looper.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 14-16 (Google account, back up, manage backups, auto backup, restore progress) on the
 * sign-in stand-in and the Drive replacement of stubs/. The test plays the host's part: it
 * answers the account chooser and the sign-in screen the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveBackupTest {
    /**
     * The volume whose first puzzle's save file the tests write, back up and restore.
     */
    private static final String VOL1 = "com.valvodex.sumsudoku.vol.1";
    /**
     * The account name the chooser reply carries.
     */
    private static final String EMAIL = "player@example.com";
    /**
     * A minimal save: 95 seconds total and not solved; the restore tests check for the 95 after
     * the round trip.
     */
    private static final String SAVE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><save><header>"
            + "<time total=\"95\"/><flags solved=\"false\"/></header><data><values/></data></save>";
    /**
     * The same save marked solved, so a restore can be checked through getIsSolved and the
     * volume's completed count.
     */
    private static final String SOLVED = SAVE.replace("solved=\"false\"", "solved=\"true\"");

    private GenericApplication app;
    private String puzzleId;
    private File save;

    @Before
    public void setUp() throws Exception {
        app = (GenericApplication) RuntimeEnvironment.getApplication();
        // Each test starts as device-a; the backupDeviceID checks show backups carry this value.
        setDevice("device-a");
        // a new process: the app's singletons go with the previous test's application
        for (Class<?> type : new Class<?>[] {GenVolumesManager.class, GenGoogleDriveManager.class, GenCloudBackupManager.class,
                GenConfigurationManager.class, GenServerInfoManager.class}) {
            // Clearing the field makes the next getSharedManager call build a new manager bound to
            // this test's application.
            ReflectionHelpers.setStaticField(type, "sharedManager", null);
        }
        for (Class<?> type : new Class<?>[] {GenInAppPurchaseManager.class, GenNetworkManager.class, GenNotificationCenter.class}) {
            // These classes keep their instance in a field named shared rather than sharedManager.
            ReflectionHelpers.setStaticField(type, "shared", null);
        }
        // Runs after the reset, so the built-in volumes load into the fresh volume manager; VOL1
        // must be among them for the lookup below.
        app.builtinVolumes();
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        puzzleId = manager.getFamily().getVolumeWithId(VOL1).getPuzzleIds().get(0);
        // The file the backup reads and the restore writes; tests that need something to back up
        // write it before the backup starts.
        save = new File(manager.getPuzzlePersistPath(puzzleId), "save.xml");
    }

    private void setDevice(String id) {
        // setDevice changes which device later backups are recorded under and which row counts as
        // this device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the app's AsyncTasks run on real threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline; the assert fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time, and idle then runs the callbacks they
            // posted to the main looper.
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * The host: the activity goes behind the screen it started for a result, then comes back with
     * the answer that screen gives.
     */
    private static Intent answer(ActivityController<? extends Activity> controller, int resultCode, Function<Intent, Intent> reply) {
        // Stopping first matches what happens when the started screen covers the activity; the
        // result is delivered after restart and before resume, in platform order.
        controller.pause().stop();
        // This takes the request off the queue, so each answer call answers exactly one started
        // screen.
        Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.restart();
        // The reply function sees the started intent, so it can echo data from it; a null reply
        // delivers a result with no data, as a cancel does.
        shadowOf(controller.get()).receiveResult(started, resultCode, reply.apply(started));
        controller.resume();
        // Lets the app act on the result, for example by starting the next screen, before the
        // caller looks.
        idle();
        return started;
    }

    /** The user picks the account in the chooser, then signs in on Play services' screen. */
    private static void answerChooserAndSignIn(ActivityController<? extends Activity> controller, String email) {
        // The chooser's answer carries the account name and the "com.google" account type, the
        // extras AccountManager's chooser returns.
        Intent chooser = answer(controller, Activity.RESULT_OK, started -> new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
        // The sign-in answer echoes the account name from the request, so the account signed in is
        // the one the app asked for.
        Intent signIn = answer(controller, Activity.RESULT_OK, started -> new Intent()
                .putExtra(GoogleSignInClient.EXTRA_ACCOUNT_NAME, started.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT_NAME)));
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
    }

    private ActivityController<GenSettingsBackupActivity> signedInBackupScreen() throws Exception {
        // setup runs the activity through create, start and resume.
        ActivityController<GenSettingsBackupActivity> controller = Robolectric.buildActivity(GenSettingsBackupActivity.class).setup();
        controller.get().findViewById(R.id.manageAccountsButton).performClick();
        answerChooserAndSignIn(controller, EMAIL);
        return controller;
    }

    /** The next activity the app started of the class given (earlier ones are passed over). */
    private static Intent started(Activity activity, Class<?> type) {
        // getNextStartedActivity removes each intent it returns, so intents passed over here are
        // gone for later calls; null means the queue ran out.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as implicit ones, are skipped.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    private static View viewWithText(View view, String text) {
        // A depth-first search that returns the first TextView, in child order, whose text matches
        // exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static AlertDialog alertWithTitle(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The isShowing check skips dialogs that were shown and later dismissed, such as the
            // success alert from an earlier round.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) return (AlertDialog) dialog;
        }
        return null;
    }

    /** The GenProgressDialog's window once it was shown. */
    private static Dialog progressDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Found by the progress bar in its layout, even after it was hidden, so callers check
            // isShowing themselves.
            if (dialog.findViewById(R.id.progressBarProgress) != null) return dialog;
        }
        return null;
    }

    private String text(int id) {
        // Expected texts come from the app's own string resources, so the checks follow the
        // current strings.
        return app.getString(id);
    }

    /** The backups in Drive, as the app lists them. */
    private static List<GenCloudBackupItem> listBackups() throws Exception {
        List<GenCloudBackupItem> result = new ArrayList<>();
        boolean[] done = {false};
        // Progress reports are ignored; the completion callback asserts Success and collects the
        // items before the flag releases waitFor.
        GenCloudBackupManager.getSharedManager().retrieveBackupInformationWithProgress((task, progress) -> { },
                (items, status) -> {
                    assertEquals(GenCloudBackupManagerErrors.Success, status);
                    result.addAll(items);
                    done[0] = true;
                });
        waitFor(() -> done[0]);
        return result;
    }

    private static void backUpNow() throws Exception {
        GenCloudBackupManagerErrors[] result = {null};
        // Backs up through the manager directly, without the screen's warning and progress dialog.
        GenCloudBackupManager.getSharedManager().backupWithProgress((task, progress) -> { },
                (item, status) -> result[0] = status);
        waitFor(() -> result[0] != null);
        assertEquals(GenCloudBackupManagerErrors.Success, result[0]);
        // Reached only after a Success result, because a failed backup stops the test at the
        // assert above.
        GenCloudBackupManager.getSharedManager().cleanup();
    }

    @Test
    public void accountButtonShowsTheAccountChosenAndSignedIn() throws Exception {
        ActivityController<GenSettingsBackupActivity> controller = Robolectric.buildActivity(GenSettingsBackupActivity.class).setup();
        Button account = controller.get().findViewById(R.id.manageAccountsButton);
        // Before any sign-in, the button shows the not-signed-in text.
        assertEquals(text(R.string.GenBackupRestoreGoogleAccountNotSignedIn), account.getText().toString());

        // backing out of the chooser: still not signed in, and no error alert
        account.performClick();
        // A cancelled chooser returns no data.
        answer(controller, Activity.RESULT_CANCELED, started -> null);
        assertNull(alertWithTitle(text(R.string.GenErrorAlertTitle)));
        assertEquals(text(R.string.GenBackupRestoreGoogleAccountNotSignedIn), account.getText().toString());

        account.performClick();
        answerChooserAndSignIn(controller, EMAIL);
        // Once signed in, the button shows the account name.
        assertEquals(EMAIL, account.getText().toString());
    }

    @Test
    public void backUpShowsProgressSuccessAndTimeAndASecondBackupReplacesTheFirst() throws Exception {
        // The save must exist, or the backup ends with the no-data error checked in the next test.
        Files.write(save.toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
        GenSettingsBackupActivity activity = signedInBackupScreen().get();
        TextView lastBackup = activity.findViewById(R.id.lastBackupTimeLabel);

        String firstId = null;
        // Each round runs the full flow. The second round must still leave one backup, with a
        // record id different from the first, so the new backup replaced the old one.
        for (int round = 0; round < 2; round++) {
            viewWithText(activity.getWindow().getDecorView(), text(R.string.GenButtonTitleBackUp)).performClick();
            AlertDialog warning = alertWithTitle(text(R.string.GenWarningAlertTitle));
            assertEquals(text(R.string.GenBackupViewBackupWarning), shadowOf(warning).getMessage().toString());
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The progress dialog must have appeared first; by the time the success alert shows,
            // it is hidden.
            waitFor(() -> progressDialog() != null);
            waitFor(() -> alertWithTitle(text(R.string.GenSuccessAlertTitle)) != null);
            assertFalse(progressDialog().isShowing());
            AlertDialog success = alertWithTitle(text(R.string.GenSuccessAlertTitle));
            assertEquals(text(R.string.GenBackupViewBackupSuccessMessage), shadowOf(success).getMessage().toString());
            success.dismiss();

            List<GenCloudBackupItem> backups = listBackups();
            assertEquals(1, backups.size());
            assertEquals("device-a", backups.get(0).backupDeviceID);
            // The last-backup label shows the backup's date in medium date and short time format.
            assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(backups.get(0).backupDate),
                    lastBackup.getText().toString());
            // In round 0 firstId is null, so this always passes; in round 1 it requires a new
            // record.
            assertFalse(backups.get(0).cloudRecordId.equals(firstId));
            firstId = backups.get(0).cloudRecordId;
        }
    }

    @Test
    public void backUpWithoutSavesTellsThereIsNothingToBackUp() throws Exception {
        GenSettingsBackupActivity activity = signedInBackupScreen().get();
        viewWithText(activity.getWindow().getDecorView(), text(R.string.GenButtonTitleBackUp)).performClick();
        alertWithTitle(text(R.string.GenWarningAlertTitle)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> alertWithTitle(text(R.string.GenErrorAlertTitle)) != null);
        assertEquals(text(R.string.GenRestoreViewNoDataErrorMessage),
                shadowOf(alertWithTitle(text(R.string.GenErrorAlertTitle))).getMessage().toString());
        assertEquals(0, listBackups().size());
    }

    @Test
    public void manageBackupsListsThemWithThisDeviceMarkedAndDeletesOne() throws Exception {
        Files.write(save.toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
        GenSettingsBackupActivity settings = signedInBackupScreen().get();
        backUpNow();
        // A backup from a second device id is kept next to the first, so the list has two entries.
        setDevice("device-b");
        backUpNow();
        // Back to device-a, so the list marks device-a's backup as this device.
        setDevice("device-a");

        settings.findViewById(R.id.manageButton).performClick();
        Intent[] intent = {null};
        // The list may be started only after background work, so polling uses started(), which
        // also consumes the intent it finds.
        waitFor(() -> (intent[0] = started(settings, GenSettingsBackupsListActivity.class)) != null);
        // The list activity is built from the intent the app started, as the host would.
        GenSettingsBackupsListActivity list = Robolectric.buildActivity(GenSettingsBackupsListActivity.class, intent[0]).setup().get();
        ListView listView = list.findViewById(R.id.listview);
        assertEquals(2, listView.getAdapter().getCount());
        // The this-device marker is a format string filled with the device model.
        String thisDevice = String.format(text(R.string.GenBackupTableViewThisDevice), Build.MODEL);
        String first = ((TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.nameLabel)).getText().toString();
        View otherRow = listView.getAdapter().getView(1, null, listView);
        String second = ((TextView) otherRow.findViewById(R.id.nameLabel)).getText().toString();
        // This device's backup comes first; the other device's row lacks the marker.
        assertTrue(first, first.contains(thisDevice));
        assertFalse(second, second.contains(thisDevice));

        // Selecting the second row, tapping done and confirming the warning deletes device-b's
        // backup.
        listView.performItemClick(otherRow, 1, listView.getAdapter().getItemId(1));
        shadowOf(list).clickMenuItem(R.id.button_done);
        alertWithTitle(text(R.string.GenWarningAlertTitle)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter shrinks once the deletion completes; Drive then holds only device-a's
        // backup.
        waitFor(() -> listView.getAdapter().getCount() == 1);
        List<GenCloudBackupItem> left = listBackups();
        assertEquals(1, left.size());
        assertEquals("device-a", left.get(0).backupDeviceID);
    }

    @Test
    public void lastBackupTimeCountsOnlyThisDevicesBackups() throws Exception {
        Files.write(save.toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
        // Signs in through the screen, then destroys it; the sign-in outlives the screen for the
        // manager calls below.
        signedInBackupScreen().pause().stop().destroy();
        setDevice("device-b");
        backUpNow();
        setDevice("device-a");

        GenSettingsBackupActivity activity = Robolectric.buildActivity(GenSettingsBackupActivity.class).setup().get();
        TextView lastBackup = activity.findViewById(R.id.lastBackupTimeLabel);
        // The label becomes visible once the backup information has loaded.
        waitFor(() -> lastBackup.getVisibility() == View.VISIBLE);
        // device-b's backup does not count, so device-a's label reads never.
        assertEquals(text(R.string.GenBackupViewBackupLastNever), lastBackup.getText().toString());
    }

    @Test
    public void autoBackupIntervalIsKeptAndADueIntervalBacksUpAtTheNextStart() throws Exception {
        Files.write(save.toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
        // Signs in first, so the due auto backup can reach Drive later.
        signedInBackupScreen().pause().stop().destroy();

        ActivityController<GenSettingsAutoBackupActivity> screen = Robolectric.buildActivity(GenSettingsAutoBackupActivity.class).setup();
        screen.get().findViewById(R.id.intervalDailyButton).performClick();
        screen.pause().stop().destroy();
        // The interval is in seconds: 86400 is one day.
        assertEquals(86400L, GenCloudBackupManager.getSharedManager().getAutoBackupInterval());

        // the next start of the app: the sign-in is found again, and the due backup runs
        ReflectionHelpers.setStaticField(GenGoogleDriveManager.class, "sharedManager", null);
        // With both managers rebuilt, the stored state is read again; a last time of 0 means no
        // auto backup yet, so the daily interval is due.
        ReflectionHelpers.setStaticField(GenCloudBackupManager.class, "sharedManager", null);
        assertEquals(0, GenCloudBackupManager.getSharedManager().getAutoBackupLastTime());
        GenSettingsAutoBackupActivity again = Robolectric.buildActivity(GenSettingsAutoBackupActivity.class).setup().get();
        // Index 2 of the compound drawables is the end drawable: it marks the chosen interval and
        // not the off button.
        assertNotNull(((Button) again.findViewById(R.id.intervalDailyButton)).getCompoundDrawables()[2]);
        assertNull(((Button) again.findViewById(R.id.intervalOffButton)).getCompoundDrawables()[2]);
        // Opening the screen with the interval due runs the backup, which sets the last time above
        // 0.
        waitFor(() -> GenCloudBackupManager.getSharedManager().getAutoBackupLastTime() > 0);
        assertEquals(1, listBackups().size());
    }

    @Test
    public void autoBackupTurnedOffAfterAnAutoBackupDoesNotBackUpAgain() throws Exception {
        Files.write(save.toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
        signedInBackupScreen().pause().stop().destroy();
        GenCloudBackupManager manager = GenCloudBackupManager.getSharedManager();
        // The last auto backup is set to 100 days ago, in seconds.
        manager.setAutoBackupLastTime(System.currentTimeMillis() / 1000 - 100 * 86400L);
        // The test expects this interval to act as off: even 100 days after the last backup,
        // nothing runs.
        manager.setAutoBackupInterval(Long.MAX_VALUE);

        manager.performTimedActions();
        // The pause and idle give any backup the call might have started time to reach Drive
        // before the list is checked.
        Thread.sleep(300);
        idle();
        assertEquals(0, listBackups().size());
    }

    @Test
    public void autoBackupIsSuggestedInTheLibraryWhenOffAndDue() throws Exception {
        app.getSharedPreferences(GenAppUtils.getFamilyName(), 0).edit().putBoolean("AppWasRun", true).apply();
        // A suggest time one second after the epoch is long past, so the suggestion is due while
        // auto backup was never turned on.
        GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(1);
        GenVolumesManager.getSharedManager().setCurrentVolumeId(VOL1);
        // A current volume and puzzle are set before the library opens.
        GenVolumesManager.getSharedManager().setCurrentPuzzleId(puzzleId);

        GenVolumesListActivity library = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
        // Moves the clock 1.5 seconds, so suggestion work the library posts with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AlertDialog suggestion = alertWithTitle(text(R.string.GenAutoBackupAlertTitle));
        assertEquals(text(R.string.GenAutoBackupAlertMessage), shadowOf(suggestion).getMessage().toString());
        // Showing the suggestion pushes the next one more than 80 days ahead.
        assertTrue(GenCloudBackupManager.getSharedManager().getAutoBackupSuggestTime() > System.currentTimeMillis() / 1000 + 80 * 86400L);
        // Accepting the suggestion opens the auto backup settings.
        suggestion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(started(library, GenSettingsAutoBackupActivity.class));
    }

    @Test
    public void notSignedInBackUpAndRestoreOpenTheAccountChooser() throws Exception {
        Files.write(save.toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
        ActivityController<GenSettingsBackupActivity> backup = Robolectric.buildActivity(GenSettingsBackupActivity.class).setup();
        idle();
        viewWithText(backup.get().getWindow().getDecorView(), text(R.string.GenButtonTitleBackUp)).performClick();
        alertWithTitle(text(R.string.GenWarningAlertTitle)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Not signed in, so the backup starts the account chooser instead of running.
        waitFor(() -> shadowOf(backup.get()).peekNextStartedActivityForResult() != null);
        // signing in carries on with the backup the user asked for
        answerChooserAndSignIn(backup, EMAIL);
        waitFor(() -> alertWithTitle(text(R.string.GenSuccessAlertTitle)) != null);

        ReflectionHelpers.setStaticField(GenGoogleDriveManager.class, "sharedManager", null);
        // Clearing these preferences along with the manager leaves no sign-in for the restore
        // screen to find.
        app.getSharedPreferences("com.google.android.gms.signin", 0).edit().clear().apply();
        GenSettingsRestoreActivity restore = Robolectric.buildActivity(GenSettingsRestoreActivity.class).setup().get();
        restore.findViewById(R.id.progressRestoreButton).performClick();
        idle();
        // Restore starts the same chooser as backup did.
        Intent chooser = shadowOf(restore).getNextStartedActivityForResult().intent;
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
    }

    @Test
    public void restoreProgressFromAChosenBackupBringsTheSolvedPuzzleBack() throws Exception {
        StandIns.start(app);
        // A solved save with 95 seconds is what the backup carries.
        Files.write(save.toPath(), SOLVED.getBytes(StandardCharsets.UTF_8));
        signedInBackupScreen().pause().stop().destroy();
        backUpNow();
        // the saves are lost, and the app starts again
        assertTrue(save.delete());
        // The rebuilt volume manager reads the disk without the save, so the puzzle shows as
        // unsaved.
        ReflectionHelpers.setStaticField(GenVolumesManager.class, "sharedManager", null);
        assertFalse(GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL1).getPuzzleAtIndex(0).getIsSaved());

        ActivityController<GenSettingsRestoreActivity> restore = Robolectric.buildActivity(GenSettingsRestoreActivity.class).setup();
        restore.get().findViewById(R.id.progressRestoreButton).performClick();
        // The restore button starts the backup list for a result once the backups are known.
        waitFor(() -> shadowOf(restore.get()).peekNextStartedActivityForResult() != null);
        answer(restore, Activity.RESULT_OK, intent -> {
            // the user chooses the backup in the list the restore screen opened, and confirms
            GenSettingsBackupsListActivity chooser = Robolectric.buildActivity(GenSettingsBackupsListActivity.class, intent).setup().get();
            ListView listView = chooser.findViewById(R.id.listview);
            assertEquals(1, listView.getAdapter().getCount());
            listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, listView.getAdapter().getItemId(0));
            alertWithTitle(text(R.string.GenWarningAlertTitle)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // Confirming finishes the list; its result intent becomes the restore screen's answer.
            assertTrue(chooser.isFinishing());
            return shadowOf(chooser).getResultIntent();
        });
        waitFor(() -> alertWithTitle(text(R.string.GenSuccessAlertTitle)) != null);
        assertEquals(text(R.string.GenRestoreViewProgressSuccessMessage),
                shadowOf(alertWithTitle(text(R.string.GenSuccessAlertTitle))).getMessage().toString());
        // The progress dialog is hidden once the success alert shows.
        assertFalse(progressDialog().isShowing());
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL1);
        // The restored save brings back the solved state, the time and the volume's completed
        // count of 1.
        assertTrue(volume.getPuzzleAtIndex(0).getIsSolved());
        assertEquals(95, volume.getPuzzleAtIndex(0).getTime());
        assertEquals(1, volume.getCompleted());
    }

    @Test
    public void restoreUnzipsSavesOfKnownAndNewPuzzlesAndSkipsEntriesOutsideItsFolder() throws Exception {
        signedInBackupScreen().pause().stop().destroy();
        // A puzzle id that no installed volume has.
        String newPuzzle = "p-not-installed";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Entries are named puzzle id plus ".save.xml": one known, one unknown, one with a
            // path that climbs two folders up, and one with no dot.
            for (String name : new String[] {puzzleId + ".save.xml", newPuzzle + ".save.xml", "../../escaped.save.xml", "nodot"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(SAVE.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // a backup made elsewhere, put into the account's Drive
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(app, Collections.singleton(DriveScopes.DRIVE_APPDATA))
                .setSelectedAccount(new Account(EMAIL, "com.google"));
        Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
        // Created in the appDataFolder parent, where the app looks for its backups.
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setName("br").setParents(Collections.singletonList("appDataFolder"));
        // The zip is uploaded with no content type; create returns the file id restore needs.
        String id = drive.files().create(metadata, new ByteArrayContent(null, zip.toByteArray())).execute().getId();

        GenCloudBackupManagerErrors[] result = {null};
        // Restore is called directly with the Drive file id, with no screens involved.
        GenCloudBackupManager.getSharedManager().restoreBackupWithProgress(id, (task, progress) -> { }, status -> result[0] = status);
        waitFor(() -> result[0] != null);
        assertEquals(GenCloudBackupManagerErrors.Success, result[0]);
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        assertTrue(manager.getFamily().getVolumeWithId(VOL1).getPuzzleAtIndex(0).getIsSaved());
        assertEquals(95, manager.getFamily().getVolumeWithId(VOL1).getPuzzleAtIndex(0).getTime());
        // A save for a puzzle not installed is still written under its persist path.
        assertTrue(new File(manager.getPuzzlePersistPath(newPuzzle), "save.xml").exists());
        // The climbing entry is written neither to the files folder nor to its parent.
        assertFalse(new File(app.getFilesDir(), "escaped.save.xml").exists());
        assertFalse(new File(app.getFilesDir().getParentFile(), "escaped.save.xml").exists());
    }
}
