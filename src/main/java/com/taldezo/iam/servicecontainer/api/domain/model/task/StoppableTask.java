package com.taldezo.iam.servicecontainer.api.domain.model.task;

/**
 * Interface for all stoppable task implementations.
 *
 */
public interface StoppableTask {
	/**
	 * Executes the task.
	 *
	 */
	void executeTask();

	/**
	 * Sends the running task a signal to finish the task in a favourable time. The call should not block.
	 */
	void pleaseStop();

	/**
	 * @return Returns if the task is currently running.
	 */
	boolean isRunning();

	/**
	 * Returns the name of the thread the task is executed on.
	 *
	 * @return the name of the thread the task is executed on.
	 */
	String getThreadName();
}
