package host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part of starting a task's activities: Robolectric records the activities started with
 * Activity.startActivities but not those of Context.startActivitiesAsUser, which
 * TaskStackBuilder.startActivities uses (the library's "now solving", up navigation into a new
 * task). This records them the same way, so getNextStartedActivity sees them in stack order.
 */
@Implements(Instrumentation.class)
public class ShadowStartActivitiesInstrumentation extends ShadowInstrumentation {

    @Implementation
    protected int execStartActivitiesAsUser(Context who, IBinder contextThread, IBinder token, Activity target,
            Intent[] intents, Bundle options, int userId) {
        execStartActivities(who, contextThread, token, target, intents, options);
        return ActivityManager.START_SUCCESS;
    }
}
