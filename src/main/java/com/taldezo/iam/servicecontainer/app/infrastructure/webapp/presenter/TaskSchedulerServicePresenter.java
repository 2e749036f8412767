/*
 * Presenter for the task scheduler service. It lists the service's scheduled tasks and turns each
 * schedule's interval and its first, next and latest run times into display text, using translated
 * words for the never and not-scheduled cases. startStopTask lets a user stop a running task or
 * trigger it now, and writes an audit entry with the session username. Every value is read fresh
 * from the bound service and its schedules.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter;

import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedule;
import com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedulerService;
import com.taldezo.iam.servicecontainer.app.application.configuration.TimeUnit;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ServiceContainerVaadinTranslator;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view.TaskSchedulerView;
import com.vaadin.server.VaadinSession;

import java.util.List;

public class TaskSchedulerServicePresenter extends ServicePresenter<TaskSchedulerView, TaskSchedulerService> {
	@Override
	public Class<TaskSchedulerView> getViewClass() {
		return TaskSchedulerView.class;
	}

	public Long getCheckIntervalMillis() {
		return getService().getCheckIntervalMillis();
	}

	public List<TaskSchedule> getTaskSchedules() {
		return getService().getTasks();
	}

	/**
	 * A running task is asked to stop through its task object; otherwise the scheduler service
	 * executes it. An audit line is written after either request.
	 */
	public void startStopTask(TaskSchedule task) {
		String username = (String) VaadinSession.getCurrent().getAttribute("username");
		if (task.isRunning()) {
			task.getTask().pleaseStop();
			AuditLogger.log(TaskSchedulerServicePresenter.class, LogTypes.SERVER_INFO_SYS,
					"User " + username + " stopped service " + task.getTaskName());
		} else {
			getService().executeTask(task);
			AuditLogger.log(TaskSchedulerServicePresenter.class, LogTypes.SERVER_INFO_SYS,
					"User " + username + " started service " + task.getTaskName());
		}
	}

	public String getPluginDescription(TaskSchedule taskSchedule) {
		return PluginLoader.getDisplayName(taskSchedule.getTaskConfig());
	}

	/**
	 * A time of -1 means no repeat interval and shows the never text. Otherwise the number is
	 * followed by the translated unit: a time of 5 with unit u renders as 5, a space, and the
	 * translation of taskschedulerservice.u.
	 */
	public String getExecutionInterval(TaskSchedule taskSchedule) {
		TimeUnit interval = taskSchedule.getInterval();
		if (interval.getTime() == -1) {
			return ServiceContainerVaadinTranslator.translate("taskschedulerservice.never");
		} else {
			return interval.getTime() + " " +
					ServiceContainerVaadinTranslator.translate("taskschedulerservice." + interval.getUnit());
		}
	}

	public String getFirstExecutionTime(TaskSchedule taskSchedule) {
		return taskSchedule.getFirstTimeString();
	}

	/**
	 * Computes the next run relative to the current clock; -1 from the schedule means nothing is
	 * scheduled.
	 */
	public String getNextExecutionTime(TaskSchedule taskSchedule) {
		long nextExecutionDate = taskSchedule.computeNextExecutionDate(System.currentTimeMillis());
		if (nextExecutionDate == -1) {
			return ServiceContainerVaadinTranslator.translate("taskschedulerservice.not-scheduled");
		}
		return TaskSchedulerService.formatDate(nextExecutionDate);
	}

	public String getLatestExecutionTime(TaskSchedule taskSchedule) {
		long latestExecutionDate = taskSchedule.getLatestExecutionStartDate();
		// -1 marks a task that has not started yet, which is shown as a dash.
		if (latestExecutionDate == -1) {
			return "-";
		}
		return TaskSchedulerService.formatDate(latestExecutionDate);
	}

	public boolean isTaskRunning(TaskSchedule task) {
		return task.isRunning();
	}

	public int getProgressPercentage(TaskSchedule task) {
		return task.getTask().getProgressPercentage();
	}

	public List<Task.ExecutionResult> getLastExecutions(TaskSchedule task) {
		return task.getTask().getLastExecutions();
	}
}
