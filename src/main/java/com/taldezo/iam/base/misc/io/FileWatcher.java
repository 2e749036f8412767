/*
 * Watches a set of files for creation or modification and runs one listener on a background thread
 * whenever any of them changes. The watch service only watches directories, so each file's parent
 * is registered and the loop filters events back to the requested files. The loop runs until close
 * interrupts it or a key becomes invalid.
 */
package com.taldezo.iam.base.misc.io;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class FileWatcher implements AutoCloseable {

	private static final ELogger LOG = ELoggerFactory.getLogger(FileWatcher.class);

	/**
	 * One thread runs the whole event loop, so listener calls never overlap and a slow listener
	 * delays handling of later events.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	private final WatchService watchService;
	private final CreationInfo creationInfo;

	@SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "requireNonNull is not detected: https://github.com/spotbugs/spotbugs/issues/651")
	public FileWatcher(String creator, Collection<Path> filesToWatch, Runnable eventListener) {
		this.creationInfo = new CreationInfo(creator);
		try {
			this.watchService = FileSystems.getDefault().newWatchService();
			for (Path f : filesToWatch) {
				// A path with no parent, such as a bare file name, makes requireNonNull throw a
				// NullPointerException before the loop starts.
				Objects.requireNonNull(f.getParent()).register(watchService, allEvents(), modifiers());
			}

			executorService.execute(() -> {
				while (true) {
					WatchKey key;
					try {
						key = watchService.take();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
					for (WatchEvent<?> event : key.pollEvents()) {
						if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
							continue;
						}
						// dir is the path to the directory we are watching. filesToWatch contains at least one file from this
						// directory which is to be watched.
						Path dir = (Path) key.watchable();

						// The context is the file that changed. Unfortunately, it is a relative path to our dir path
						Path file = dir.resolve((Path) event.context());

						// Only if the changed file is one we explicitly want to watch, the event listener is triggered
						if (filesToWatch.contains(file)) {
							// Reached only when the resolved path equals an entry of filesToWatch,
							// so a relative or differently written path never matches; one write
							// may yield several events, each running the listener.
							LOG.debug(creationInfo + " " + event.kind() + ": " + file);
							try {
								eventListener.run();
							} catch (RuntimeException e) {
								// A failing listener is only logged, so later changes still reach
								// it.
								LOG.warn(creationInfo + " listener failed for " + file, e);
							}
						}
					}
					// Without reset the key queues no further events; it returns false once the
					// directory is no longer watchable or the service is closed, which ends the
					// thread.
					if (!key.reset()) {
						break;
					}
				}
			});
		} catch (IOException e) {
			throw new FailureException(e);
		}
	}

	private static WatchEvent.Kind<?>[] allEvents() {
		return new WatchEvent.Kind<?>[]{
				StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_MODIFY
		};
	}

	private static WatchEvent.Modifier[] modifiers() {
		try {
			return new WatchEvent.Modifier[]{sensititityModifier()};
		} catch (ReflectiveOperationException e) {
			return new WatchEvent.Modifier[0];
		}
	}

	/**
	 * Loads the HIGH sensitivity modifier by name, so the code still runs where that JDK-specific
	 * class is absent; modifiers then falls back to an empty array.
	 */
	private static WatchEvent.Modifier sensititityModifier() throws ReflectiveOperationException {
		Class<?> sensitivityModifierType = Class.forName("com.sun.nio.file.SensitivityWatchEventModifier");
		return (WatchEvent.Modifier) sensitivityModifierType.getField("HIGH").get(null);
	}

	@Override
	public void close() {
		try {
			executorService.shutdownNow();
			// shutdownNow interrupts the loop's take; waiting up to one second lets the thread
			// exit before the watch service is closed.
			executorService.awaitTermination(1, TimeUnit.SECONDS);
			watchService.close();
			LOG.debug(creationInfo + " closed.");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			throw new FailureException(e);
		}
	}

	private static final class CreationInfo {

		private final String creator;
		private final long createdAt;

		CreationInfo(String creator) {
			this.creator = creator;
			this.createdAt = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			// Elapsed time is computed at each call, e.g. a watcher created 250 ms earlier prints
			// Created{from='x', 250ms ago}.
			return "Created{from='" + creator + "', " + (System.currentTimeMillis() - createdAt) + "ms ago}";
		}

	}

}
