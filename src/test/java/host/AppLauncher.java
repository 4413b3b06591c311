/*
 * Starts the app under Robolectric the way Android would and reports what ends up in front. After
 * resolving the launcher activity, a loop starts every activity the app has asked for, pausing and
 * stopping the previous front, advances the paused main looper by 100 ms, and destroys finishing
 * activities. The controller list serves as the back stack, with its last entry in front. At the
 * end the front window is drawn to target/screen.png and its class and visible texts, plus any
 * showing dialog's texts, are printed.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the Android host's part under Robolectric and no more. It starts the game
 * server stand-in and routes the billing service to the store stand-in (StandIns), starts the
 * launcher activity from the manifest, runs the main looper, starts each activity the app asks for as
 * Android would, then writes target/screen.png of the front activity and prints its class and
 * visible texts. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStartActivitiesInstrumentation.class, ShadowCloseWriteFileObserver.class})
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    // Read from the system property launcher.seconds, default 5; the loop runs ten 100 ms ticks
    // per second, so 5 gives 50 ticks: 5 s of looper time and at least 1 s of real sleep.
    private static final int RUN_SECONDS = Integer.getInteger("launcher.seconds", 5);

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        StandIns.start(application);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        List<ResolveInfo> launchers = application.getPackageManager().queryIntentActivities(launch, 0);
        // Giving the intent an explicit component lets start() load the class by name; get(0)
        // throws if nothing in the package answers the launcher intent.
        launch.setClassName(application, launchers.get(0).activityInfo.name);

        List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        Intent next = launch;
        for (int tick = 0; tick < RUN_SECONDS * 10; tick++) {
            // All pending starts are drained before idling, so an activity that starts another
            // during setup gets its successor in the same tick.
            while (next != null) {
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).pause().stop();
                }
                stack.add(start(next));
                next = shadowOf(application).getNextStartedActivity();
            }
            // In PAUSED mode nothing posted runs until the looper is idled; this advances its
            // clock 100 ms and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20); // downloads go on on their own threads
            // Walking down from the top keeps removals from shifting the indices still to be
            // visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).pause().stop().destroy();
                }
            }
            // Starts requested while the looper ran are handled at the top of the next tick.
            next = shadowOf(application).getNextStartedActivity();
        }

        Activity front = stack.get(stack.size() - 1).get();
        View root = front.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Front activity: " + front.getClass().getName());
        printTexts(root);
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // setup() takes the new activity through create, start and resume, so it is in front when
        // returned.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void printTexts(View view) {
        // Depth-first walk: a view that is not VISIBLE hides its whole subtree, and empty texts
        // are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
