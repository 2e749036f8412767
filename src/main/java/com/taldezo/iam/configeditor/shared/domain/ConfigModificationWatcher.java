package com.taldezo.iam.configeditor.shared.domain;

import java.nio.file.Path;

/**
 * Watches configuration paths for external modification and runs the registered callback when one
 * occurs.
 */
public interface ConfigModificationWatcher {

    /**
     * Starts watching for changes of the specified config identified by the config id and the path.
     * 
     * @param configId identifier that is used to distinguish the different configuration types to be watched
     * @param pathToWatch the path that may be modified externally
     * @param onWatchedChange callback to be run on modification of the watched resource
     */
    void startWatching(String configId, Path pathToWatch, Runnable onWatchedChange);

    /**
     * Temporarily pauses the file watcher service's monitoring.
     */
    void pauseWatching();

    /**
     * Resumes the file watcher service to track events after a pause.
     */
    void resumeWatching();

    /**
     * Ends the watching begun by startWatching.
     */
    void stopWatching();

}
