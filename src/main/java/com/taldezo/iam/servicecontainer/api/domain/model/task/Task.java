package com.taldezo.iam.servicecontainer.api.domain.model.task;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.List;

public interface Task extends StoppableTask {
	/**
	 * A quick and dirty hint for a task to display to the operator the rough progress of the current task.
	 * Thou Shalt remember to return a good estimation for the progress while the task executed and 100 when the task finished.
	 *
	 * @return The progress of the current task (min 0 max 100). Everything outside this range is wrong.
	 */
	int getProgressPercentage();

	/**
	 * Returns the last result of the task execution.
	 * Special Cases:
	 * <ul>
	 *     <li>The returned date must be later, greater or equal to the last execution result. This implies, if no result is present the date is null.</li>
	 *     <li>If the state of the last task execution is unknown, than the state has to be false.</li>
	 * </ul>
	 *
	 * @return all the last results of the task execution
	 */
	List<ExecutionResult> getLastExecutions();

	/**
	 * One finished run: when it ended and whether it succeeded. AbstractTask stamps the date when
	 * the result is recorded.
	 */
	class ExecutionResult {
		private final Date finishDate;
		/**
		 * True, if the last task execution was successful,
		 * false, if the task was not successful or was stopped in the middle.
		 */
		private final boolean result;

		/**
		 * Returns the stored Date itself, so a caller that modifies it changes this result.
		 */
		public Date getDate() {
			return finishDate;
		}

		//CHECKSTYLE:OFF
		@SuppressFBWarnings(justification = "generated code")
		public ExecutionResult(Date finishDate, boolean result) {
			// Both values are kept exactly as passed, and a null date is not rejected.
			this.finishDate = finishDate;
			this.result = result;
		}

		@SuppressFBWarnings(justification = "generated code")
		public boolean isResult() {
			return this.result;
		}
		//CHECKSTYLE:ON
	}

}
