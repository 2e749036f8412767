/*
 * Process-wide singleton that runs submitted tasks on one shared thread pool. All callers reach
 * the same pool through getInstance().
 */
package com.taldezo.iam.common.domain.model.async;

import com.taldezo.iam.common.api.domain.model.async.AsynchronousExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor of a web application's background work: one shared pool of daemon threads.
 */
public final class AsynchronousExecutorImpl implements AsynchronousExecutor {

	private static final AsynchronousExecutorImpl INSTANCE = new AsynchronousExecutorImpl();

	/**
	 * The cached pool creates threads on demand and reuses idle ones, with no upper limit on their
	 * number. Every thread is named "iam-async".
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "iam-async");
		// Daemon threads do not keep the JVM alive, so pending background work can be cut off at
		// shutdown.
		thread.setDaemon(true);
		return thread;
	});

	private AsynchronousExecutorImpl() {
	}

	public static AsynchronousExecutorImpl getInstance() {
		return INSTANCE;
	}

	@Override
	public void execute(Runnable command) {
		executor.execute(command);
	}
}
