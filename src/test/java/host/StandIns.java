package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;

import standin.GameServer;
import standin.StoreService;

/**
 * The host's part for the outside services: starts the game server stand-in at the address of the
 * manifest's "Conceptis Server" meta-data, and routes the billing service's BIND intent that
 * GenInAppPurchaseManager sends to the store stand-in. README's start and the tests call it before
 * the app starts. It also sets the device clock, which Robolectric starts near 1970, to this
 * machine's time: the server stand-in's dates are of this machine's clock, as a real server's
 * and a real device's agree.
 */
public final class StandIns {
    private StandIns() {
    }

    /** Returns the store, so that a test may mark an item owned. */
    public static StoreService start(Application application) throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        String server = application.getPackageManager()
                .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("Conceptis Server");
        GameServer.start(Uri.parse(server).getPort());

        StoreService store = new StoreService();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }
}
