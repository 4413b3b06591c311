package host;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import android.os.FileObserver;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part of FileObserver: Robolectric's own shadow knows no CLOSE_WRITE (it reports
 * create, modify and delete only), so an observer of CLOSE_WRITE, as GenVolumesManager's save
 * observer, never hears of a written file. This one watches the folder with java.nio's
 * WatchService and reports a file created or written there as CLOSE_WRITE, as the kernel does when
 * the writer closes it.
 */
@Implements(FileObserver.class)
public class ShadowCloseWriteFileObserver {
    @RealObject private FileObserver realObject;
    private Path dir;
    private int mask;
    private WatchService service;

    @Implementation
    protected void __constructor__(String path, int mask) {
        this.dir = Paths.get(path);
        this.mask = mask;
    }

    @Implementation
    protected void startWatching() {
        if (service != null || (mask & FileObserver.CLOSE_WRITE) == 0) {
            return;
        }
        final WatchService watcher;
        try {
            watcher = dir.getFileSystem().newWatchService();
            dir.register(watcher, ENTRY_CREATE, ENTRY_MODIFY);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        service = watcher;
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    WatchKey key = watcher.take();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        if (event.context() != null) {
                            realObject.onEvent(FileObserver.CLOSE_WRITE, event.context().toString());
                        }
                    }
                    key.reset();
                }
            } catch (InterruptedException | ClosedWatchServiceException ignored) {
            }
        }, "FileObserver " + dir);
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void stopWatching() {
        if (service != null) {
            try {
                service.close();
            } catch (IOException ignored) {
            }
            service = null;
        }
    }
}
