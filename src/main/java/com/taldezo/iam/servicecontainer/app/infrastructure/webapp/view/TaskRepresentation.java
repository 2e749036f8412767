/*
 * Keeps one scheduled task's widgets in step with the scheduler presenter. The constructor builds
 * the widget holder and sets the last-execution header, the status and the table visibility.
 * updateUI, called repeatedly, refreshes the header and progress, then only those parts whose
 * widgets are attached. When any executions exist, the header refresh itself also rebuilds the
 * execution table and info table, so one updateUI pass may refresh them twice. The removal flag is
 * only stored here for the owner to read.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedule;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.TaskSchedulerServicePresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ServiceContainerVaadinTranslator;
import com.vaadin.ui.AbstractLayout;

import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Represents a task and its runtime state in the UI.
 */
public class TaskRepresentation {

	/**
	 * FastDateFormat is thread-safe, so one shared instance formats dates for every task as
	 * day.month.year and hours:minutes:seconds on a 24-hour clock.
	 */
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy HH:mm:ss");

	private final TaskSchedulerServicePresenter taskSchedulerServicePresenter;
	private final TaskSchedule taskSchedule;
	private boolean shouldBeRemoved;

	private final TaskRepresentationUI taskUI;

	public TaskRepresentation(TaskSchedulerServicePresenter taskSchedulerServicePresenter, TaskSchedule taskSchedule) {
		this.taskSchedulerServicePresenter = taskSchedulerServicePresenter;
		this.taskSchedule = taskSchedule;

		this.taskUI = new TaskRepresentationUI(taskSchedulerServicePresenter, taskSchedule);

		updateLastExecutionHeader();
		updateStatus();
		updateLastExecutionVisibility();
	}

	void updateUI() {
		updateLastExecutionHeader();
		updateProgress();
		if (taskUI.isInfoTableAttached()) {
			updateInfoTable();
		}
		if (taskUI.isLastExecutionTableAttached()) {
			updateLastExecutionTable();
		}
		if (taskUI.isStartStopButAttached()) {
			updateStatus();
		}
	}

	private void updateStatus() {
		// Runnable state comes from the scheduler service as a whole, while the running or idle
		// label comes from this task's schedule.
		taskUI.setServiceRunnable(taskSchedulerServicePresenter.isRunning());

		if (taskSchedule.isRunning()) {
			taskUI.setStatusRunning();
		} else {
			taskUI.setStatusIdle();
		}
	}

	private void updateInfoTable() {
		taskUI.updateInfoTable();
	}

	private void updateProgress() {
		// Progress is fetched only while the presenter reports this task as running; otherwise the
		// bar is disabled.
		boolean isTaskRunning = taskSchedulerServicePresenter.isTaskRunning(taskSchedule);
		if (isTaskRunning) {
			int progressPercentage = taskSchedulerServicePresenter.getProgressPercentage(taskSchedule);
			taskUI.updateProgress(progressPercentage);
		} else {
			taskUI.disableProgress();
		}
	}

	private void updateLastExecutionTable() {
		List<Task.ExecutionResult> lastExecutions = taskSchedulerServicePresenter.getLastExecutions(taskSchedule);
		int visibleEntries = taskUI.getNumberOfVisibleExecutionEntires();
		// Rebuilds only when the presenter returns more results than rows shown, or exactly five.
		// With 3 rows shown and 4 results, the table is rebuilt with 4 rows; with 4 rows and 4
		// results, it is left as is.
		if (lastExecutions.size() > visibleEntries || lastExecutions.size() == 5) {
			taskUI.clearLatestExecutionTable();
			for (Task.ExecutionResult executionResult : lastExecutions) {
				String result = executionResult.isResult() ? "taskschedulerservice.ok" : "taskschedulerservice.not-ok";
				String translatedResult = ServiceContainerVaadinTranslator.translate(result);
				taskUI.addLatestExecutionItem(DATE_FORMAT.format(executionResult.getDate()), translatedResult);
			}
		}
		// Recomputed after any rebuild, so the table appears once it first gains rows.
		updateLastExecutionVisibility();
	}

	private void updateLastExecutionHeader() {
		List<Task.ExecutionResult> lastExecutions = taskSchedulerServicePresenter.getLastExecutions(taskSchedule);
		if (!lastExecutions.isEmpty()) {
			// The last list element is taken as the most recent execution.
			Task.ExecutionResult executionResult = lastExecutions.getLast();
			String result = executionResult.isResult() ? "taskschedulerservice.ok" : "taskschedulerservice.not-ok";
			taskUI.setLatestExecutionItemForHeader(ServiceContainerVaadinTranslator.translate(DATE_FORMAT.format(executionResult.getDate())), result);
			updateLastExecutionTable();
			updateInfoTable();
		}
	}

	private void updateLastExecutionVisibility() {
		// Hidden while the table has no rows.
		boolean showLastExecutions = taskUI.getNumberOfVisibleExecutionEntires() != 0;
		taskUI.setLastExecutionVisible(showLastExecutions);
	}

	void setShouldBeRemoved(boolean remove) {
		this.shouldBeRemoved = remove;
	}

	boolean shouldBeRemoved() {
		return shouldBeRemoved;
	}

	AbstractLayout getLayout() {
		return this.taskUI.getLayout();
	}

}
