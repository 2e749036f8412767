/*
 * Watches a whole tree by registering every directory with one WatchService, because a
 * registration covers only a single directory level. Directories created later are registered as
 * their events arrive. onChange runs once per batch of events from one directory, not once per
 * file. If setup fails, the error is logged and the watcher stays inactive without throwing.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.stream.Stream;

/**
 * Runs an action whenever something in a directory tree is created, changed or deleted, on a
 * daemon thread of its own.
 */
final class DirectoryWatcher {

  private static final ELogger LOG = ELoggerFactory.getLogger(DirectoryWatcher.class);

  DirectoryWatcher(Path directory, Runnable onChange) {
    try {
      WatchService watchService = FileSystems.getDefault().newWatchService();
      registerTree(watchService, directory);
      Thread thread = new Thread(() -> watch(watchService, onChange), "directory-watcher-" + directory.getFileName());
      thread.setDaemon(true);
      thread.start();
    } catch (IOException e) {
      LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Cannot watch directory " + directory + ": " + e.getMessage(), e);
    }
  }

  private static void registerTree(WatchService watchService, Path directory) throws IOException {
    try (Stream<Path> paths = Files.walk(directory)) {
      // Registering a directory that is already watched returns its existing key, so walking a
      // tree a second time does no harm.
      for (Path dir : paths.filter(Files::isDirectory).toList()) {
        dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
            StandardWatchEventKinds.ENTRY_DELETE);
      }
    }
  }

  private static void watch(WatchService watchService, Runnable onChange) {
    try {
      while (true) {
        // Blocks until some registered directory has pending events.
        WatchKey key = watchService.take();
        Path dir = (Path) key.watchable();
        key.pollEvents().stream()
            .filter(event -> event.context() != null)
            .map(event -> dir.resolve((Path) event.context()))
            .filter(Files::isDirectory)
            .forEach(created -> {
              try {
                registerTree(watchService, created);
              } catch (IOException e) {
                LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Cannot watch directory " + created, e);
              }
            });
        // Without reset, the key stays signalled and no further events from that directory are
        // delivered.
        key.reset();
        onChange.run();
      }
    } catch (InterruptedException | ClosedWatchServiceException e) {
      Thread.currentThread().interrupt();
    }
  }
}
