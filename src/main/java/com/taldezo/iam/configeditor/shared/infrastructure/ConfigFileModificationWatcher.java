/*
 * Holds one FileWatcher at a time and filters its callback through a pause flag. Start and stop
 * are synchronized, so replacing the watcher and closing it never overlap.
 */
package com.taldezo.iam.configeditor.shared.infrastructure;

import com.taldezo.iam.base.misc.io.FileWatcher;
import com.taldezo.iam.configeditor.shared.domain.ConfigModificationWatcher;

import java.nio.file.Path;
import java.util.List;

/**
 * Watches a configuration file with a {@link FileWatcher}. While paused, modifications are not
 * reported, so the editor's own writes do not count as external changes.
 */
public final class ConfigFileModificationWatcher implements ConfigModificationWatcher {

    private FileWatcher fileWatcher;
    /**
     * Volatile, so a pause set on one thread is seen by the callback on whatever thread runs it.
     * Pausing and resuming therefore take no lock.
     */
    private volatile boolean paused;

    @Override
    public synchronized void startWatching(String configId, Path pathToWatch, Runnable onWatchedChange) {
        // A new start replaces the previous watch.
        stopWatching();
        // A new watch starts unpaused, even if the previous one was paused.
        paused = false;
        // The path is made absolute, so the watch is not tied to the working directory.
        fileWatcher = new FileWatcher(configId, List.of(pathToWatch.toAbsolutePath()), () -> {
            if (!paused) {
                onWatchedChange.run();
            }
        });
    }

    @Override
    public void pauseWatching() {
        paused = true;
    }

    @Override
    public void resumeWatching() {
        paused = false;
    }

    @Override
    public synchronized void stopWatching() {
        // Calling stop twice, or before any start, does nothing.
        if (fileWatcher != null) {
            fileWatcher.close();
            fileWatcher = null;
        }
    }
}
