package com.taldezo.iam.servicecontainer.api.domain.model.task;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractTask implements Task {

	public static final int MAXIMUM_OF_LAST_EXECUTION_RESULTS = 5;

	private final AtomicBoolean running = new AtomicBoolean(false);
	private final AtomicBoolean shouldStop = new AtomicBoolean(false);
	private int progress;
	private final List<ExecutionResult> lastExecutions = new ArrayList<>();

	@Override
	public final void executeTask() {
		Stopwatch stopWatch = Stopwatch.createStarted();
		// Progress and the stop flag are reset before the running flag is set, so each run starts
		// at 0%.
		this.progress = 0;
		this.shouldStop.set(false);
		this.running.set(true);

		try {
			AuditLogger.log(getClass(), getLogType(), getThreadNameForLogging() + " starts.");
			executeInternal();
			// Outcome rule: 100% and 0% count as success, and 1 to 99% as failure, since that
			// means the run stopped midway.
			if (getProgressPercentage() == 100) {
				addRunResult(true);
			} else if (getProgressPercentage() > 0 && getProgressPercentage() < 100) {
				// The task was stopped in the middle
				addRunResult(false);
			} else {
				// The task had nothing to do (0%). Consider it successful.
				addRunResult(true);
			}
		} catch (RuntimeException e) {
			// Records the failure before rethrowing, so the history also covers crashed runs.
			addRunResult(false);
			throw e;
		} finally {
			// Cleared again so a pleaseStop that arrives late in a run does not carry over to the
			// next run.
			this.shouldStop.set(false);
			this.running.set(false);

			stopWatch.stop();
			AuditLogger.log(getClass(), getLogType(), getThreadNameForLogging() + " ends. Running time: " + stopWatch.elapsed(TimeUnit.MILLISECONDS) + "ms.");
		}
	}

	protected abstract void executeInternal();

	@Override
	public final void pleaseStop() {
		this.shouldStop.set(true);
	}

	@VisibleForTesting
	public boolean checkShouldStop() {
		return this.shouldStop.get();
	}

	protected final AtomicBoolean getShouldStopBooleanObject() {
		return this.shouldStop;
	}

	@Override
	public final boolean isRunning() {
		return this.running.get();
	}

	@Override
	public final int getProgressPercentage() {
		return this.progress;
	}

	public final void setProgressPercentage(int progressPercentage) {
		// Clamped to 0..100: for example, 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(Math.min(progressPercentage, 100), 0);
	}

	@Override
	public String getThreadName() {
		return getClass().getSimpleName();
	}

	protected String getThreadNameForLogging() {
		return getClass().getSimpleName();
	}

	/**
	 * Returns the log-type which will determine the audit level and the pre-fix of a task's audit messages.
	 * A special task may override this logType from its own implementation if the task log type needs to be
	 * different from the common generic type.
	 *
	 * @return log-type to be applied for the task.
	 */
	public ELogType getLogType() {
		return LogTypes.SERVER_INFO_SYS;
	}

	private void addRunResult(boolean result) {
		// Keeps at most five results, dropping the oldest first. A sixth run removes index 0.
		if (this.lastExecutions.size() >= MAXIMUM_OF_LAST_EXECUTION_RESULTS) {
			this.lastExecutions.remove(0);
		}
		this.lastExecutions.add(new ExecutionResult(new Date(), result));
	}

	@Override
	public final List<ExecutionResult> getLastExecutions() {
		// Callers get a snapshot copy and cannot change the stored history.
		return List.copyOf(this.lastExecutions);
	}

	/**
	 * A run ending at 0 or 100 would count as success. 99 lies strictly between them, so the run
	 * is recorded as failed.
	 */
	protected void assureTaskFailsIncomplete() {
		int percentage = this.getProgressPercentage();
		if (percentage == 0 || percentage == 100) {
			// Set a percentage, that is not 0 nor 100 to consider it failing when the run results are computed.
			this.setProgressPercentage(99);
		}
	}
}
