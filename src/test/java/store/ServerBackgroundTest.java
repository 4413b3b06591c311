/*
 * Starts the app and checks three pieces of background server work: the configuration saved to the
 * config preferences with a mobile news resources URL, the server info manager's time offset, and,
 * after a connectivity broadcast, the mobile news page and its image downloaded under the app's
 * files folder.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenServerInfoManager;

import java.io.File;
import java.nio.file.Files;

import host.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: the configuration, the server's time offset and, on a network change, the mobile news. */
@RunWith(RobolectricTestRunner.class)
public class ServerBackgroundTest {

    @Test
    public void configurationTimeOffsetAndMobileNews() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        StandIns.start(application);
        AppRun.startLibrary();

        // The configuration counts as loaded once the saved URL ends with the expected path; an
        // empty default keeps the check false until then.
        AppRun.idleUntil("configuration", () -> application.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("Mobile News Resources URL", "").endsWith("/mobilenews/resources.xml"));
        AppRun.idleUntil("server info", () -> GenServerInfoManager.getSharedManager().isLoaded());
        // The offset value is compared exactly as the server info manager reports it.
        assertEquals(2000, GenServerInfoManager.getSharedManager().getTimeOffset());

        // the network comes back: the timed actions load the news the new configuration names
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        File news = new File(application.getFilesDir(), "mobilenews/news.html");
        // Both the page and its image must exist before the URL and content are checked.
        AppRun.idleUntil("mobile news", () -> news.isFile() && new File(news.getParentFile(), "news.png").isFile());
        // The app points its news URL at the local copy as a file URI, not at the server.
        assertEquals("file://" + news.getAbsolutePath(), GenAppUtils.getMobileNewsURL());
        assertTrue(new String(Files.readAllBytes(news.toPath())).contains("bonus sum sudokus"));
    }
}
