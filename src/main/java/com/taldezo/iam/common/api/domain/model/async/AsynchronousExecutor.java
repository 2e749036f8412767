package com.taldezo.iam.common.api.domain.model.async;

/**
 * This interface defines a asynchronous executor.
 */
public interface AsynchronousExecutor {

	/**
	 * Executes the given command at some time in the future.
	 *
	 * @param command
	 *            the runnable task
	 */
	void execute(Runnable command);

}
