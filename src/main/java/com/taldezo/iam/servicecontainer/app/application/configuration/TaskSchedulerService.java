package com.taldezo.iam.servicecontainer.app.application.configuration;

import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.application.service.AbstractService;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.ManagableViaGUI;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.TaskSchedulerServicePresenter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.FastDateFormat;

@Plugin(description = "The task scheduler is a service that allows regular execution of tasks.")
public class TaskSchedulerService extends AbstractService implements ManagableViaGUI {

    private static final long DEFAULT_CHECK_INTERVAL = 5000;

    private static final int SLEEP_TIME = 1000;

    private static final ELogger LOG = ELoggerFactory.getLogger(TaskSchedulerService.class);

    /**
     * The global lock is used to make the tasks sequential if they should run sequentially.
     */
    private static final Lock GLOBAL_LOCK = new ReentrantLock();

    @PluginListProperty(
            description = "Defines the task and their scheduling information.",
            optional = true)
    private List<TaskSchedule> tasks;
    private static final String TASKS_PROPERTY = "tasks";
    @LongProperty(
            description = "The interval in milliseconds in which the scheduler service checks whether a task should be executed. Task execution may be late for this amount of time at most.",
            optional = true, minValue = 1, defaultValue = DEFAULT_CHECK_INTERVAL,
            exampleValues = {DEFAULT_CHECK_INTERVAL, 10000})
    private long checkIntervalMillis;
    @BooleanProperty(
            description = "If the tasks should be run concurrently or sequentially.<br>" +
                    "If enabled, all tasks may run concurrently. If disabled, all tasks run sequentially.<br>" +
                    "This configuration applies to all tasks of this scheduler.",
            defaultValue = "true",
            optional = true,
            displayName = "Run Tasks Concurrently")
    private boolean runTasksConcurrently;

    /**
     * Stores already reported tasks for which the next execution time has been shown in order to not report them
     * multiple times.
     */
    private final Set<String> reportedTasks = new HashSet<>();

    private Function<TaskSchedule, Optional<Server>> serverForExecution = this::serverForExecution;

    TaskSchedulerService(List<TaskSchedule> tasks, long checkIntervalMillis, boolean runTasksConcurrently) {
        this.tasks = tasks;
        this.checkIntervalMillis = checkIntervalMillis;
        this.runTasksConcurrently = runTasksConcurrently;
    }

    @VisibleForTesting
    void setServerForExecution(Function<TaskSchedule, Optional<Server>> serverForExecution) {
        this.serverForExecution = serverForExecution;
    }

    @Override
    public void run() {
        setRunning(true);

        try {
            long lastCheckTime = System.currentTimeMillis();

            while (!isStopping()) {
                if (System.currentTimeMillis() - lastCheckTime >= checkIntervalMillis) {
                    long now = System.currentTimeMillis();
                    startAllScheduledTasksInInterval(lastCheckTime, now);
                    lastCheckTime = now;
                }
                ThreadUtils.sleepInterruptibly(SLEEP_TIME, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        } finally {
            askAllTasksToStop();
            setPleaseStopToFalse();
            setRunning(false);
        }
    }

    private void askAllTasksToStop() {
        tasks.stream()
                .filter(TaskSchedule::isRunning)
                .forEach(t -> t.getTask().pleaseStop());
    }

    private void startAllScheduledTasksInInterval(long intervalStart, long intervalEnd) {
        Validate.isTrue(intervalStart <= intervalEnd, "intervalStart has to be smaller than intervalEnd.");

        for (TaskSchedule taskSchedule : tasks) {
            startAllScheduledTaskInInterval(intervalStart, intervalEnd, taskSchedule);
            if (isStopping()) {
                break;
            }
        }
    }

    private void startAllScheduledTaskInInterval(long intervalStart, long intervalEnd, TaskSchedule taskSchedule) {
        long nextExecutionDate = taskSchedule.computeNextExecutionDate(intervalStart);

        logBeforeScheduledExecution(taskSchedule, nextExecutionDate);

        if (nextExecutionDate != -1 && nextExecutionDate < intervalEnd) {
            if (taskSchedule.isRunning()) {
                logAlreadyRunningScheduledTask(taskSchedule);
            } else {
                executeTask(taskSchedule);
            }
        }
    }

    private static void logAlreadyRunningScheduledTask(TaskSchedule taskSchedule) {
        LOG.info(LogTypes.SERVER_INFO_SYS,
                "TaskScheduler: Task \"" + taskSchedule.getTaskName()
                + "\" should be executed again but previous execution (started at "
                + formatDate(taskSchedule.getLatestExecutionStartDate())
                + ") is still running. Task is not executed.");
    }

    private void logBeforeScheduledExecution(TaskSchedule taskSchedule, long nextExecutionDate) {
        if (!LOG.isDebugEnabled()) {
            return;
        }

        if (taskSchedule.isRunning()) {
            int progressPercentage = taskSchedule.getTask().getProgressPercentage();
            LOG.debug("TaskScheduler: Task \"" + taskSchedule.getTaskName() + "\" is running. Completion: "
                    + (progressPercentage < 0 ? "N/A" : progressPercentage + "%"));
        }

        logNextExecutionDate(taskSchedule, nextExecutionDate);
    }

    private void logNextExecutionDate(TaskSchedule taskSchedule, long nextExecutionDate) {
        if (reportedTasks.contains(taskSchedule.getTaskName())) {
            return; // task was already reported, no need to report it again
        }

        String next = nextExecutionDate == -1 ? "[not scheduled]" : formatDate(nextExecutionDate);
        LOG.debug(String.format("Next execution date for task \"%s\" is at %s", taskSchedule.getTaskName(), next));
        reportedTasks.add(taskSchedule.getTaskName());
    }

    public static String formatDate(long date) {
        return date == 0 ? "[null]" : FastDateFormat.getInstance("dd.MM.yyyy HH:mm:ss").format(new Date(date));
    }

    public void executeTask(TaskSchedule taskSchedule) {
        reportedTasks.remove(taskSchedule.getTaskName()); // next execution date will be logged again
        LOG.info(LogTypes.SERVER_INFO_SYS, "Scheduler starting task: " + taskSchedule.getTaskName());
        Optional<Server> server = serverForExecution.apply(taskSchedule);
        if (server.isEmpty()) {
            return; // there has been an exception -> don't execute
        }
        boolean threadStarted = server.get().executeTask(potentiallySequentialTask(taskSchedule),
                taskSchedule.getTaskName());
        if (threadStarted) {
            taskSchedule.setStarted(); // state of the task is now running
        } else {
            LOG.error(LogTypes.SERVER_INFO_SYS,
                    "Could not obtain thread for task \"" + taskSchedule.getTaskName()
                            + "\". Task not started. Increase Thread-Pool Size in Server to allow for more threads.");
        }
    }

    private Task potentiallySequentialTask(TaskSchedule taskSchedule) {
        Task task = taskSchedule.getTask();
        if (runTasksConcurrently) {
            return task;
        }

        return new SequentialTask(task, GLOBAL_LOCK);
    }

    private Optional<Server> serverForExecution(TaskSchedule taskSchedule) {
        try {
            return Optional.of(getServer());
        } catch (RuntimeException e) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Exception while starting task " + LogUtil.quote(taskSchedule.getTaskName()) + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Executes a task.
     *
     * @param taskName Name of the task.
     * @return {@code true} if the task was found or {@code false} if no task with that name exists.
     */
    public boolean executeTask(String taskName) {
        Optional<TaskSchedule> schedule = findTaskScheduleByName(taskName);
        if (schedule.isPresent()) {
            executeTask(schedule.get());
            return true;
        } else {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Cannot execute task \"" + taskName + "\" because task was not found.");
            return false;
        }
    }

    private Optional<TaskSchedule> findTaskScheduleByName(String taskName) {
        return tasks
                .stream()
                .filter(t -> Strings.CS.equals(taskName, t.getTaskName()))
                .findFirst();
    }

    @Override
    public String getName() {
        return "Task Scheduler";
    }

    @Override
    public String getThreadName() {
        return "TaskScheduler";
    }

    @Override
    public void pleaseStop() {
        super.pleaseStop();

        tasks.forEach(t -> t.getTask().pleaseStop());
    }

    @BeforePluginDeactivation
    void beforePluginDeactivation() {
        pleaseStop();
    }

    @Override
    public Class<TaskSchedulerServicePresenter> getPresenterClass() {
        return TaskSchedulerServicePresenter.class;
    }

    public Long getCheckIntervalMillis() {
        return this.checkIntervalMillis;
    }

    public List<TaskSchedule> getTasks() {
        return ImmutableList.copyOf(tasks);
    }

    @ConfigurationValidator
    static void validateConfiguration(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {

        Set<String> uniqueTaskNames = new HashSet<>();

        List<PluginConfiguration> taskSchedules =
                PluginListPropertyValueReader.effectivePluginListPropertyValue(config, TASKS_PROPERTY, env, context);

        for (PluginConfiguration taskScheduleConfig : taskSchedules) {
            String taskName = StringPropertyValueReader.effectiveStringConfigValue(taskScheduleConfig, "name", env, context);
            boolean resultOfAddingNewTaskName = uniqueTaskNames.add(taskName);
            if (!resultOfAddingNewTaskName) {
                throw new PropertyConstraintViolationException(
                        TASKS_PROPERTY,
                        config,
                        env,
                        context,
                        "Task names are not unique. Task name \"" + taskName + "\" found multiple times.");
            }
        }
    }


    
/**
 * Creates a builder that you can use to construct an instance of
 *   {@code TaskSchedulerService}.
 */
@lombok.Generated
@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
public static TaskSchedulerServiceBuilder builder() {
    return new TaskSchedulerServiceBuilder();
}

/**
 * A builder for {@link TaskSchedulerService TaskSchedulerServices}.
 */
@lombok.Generated
@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
public static class TaskSchedulerServiceBuilder {
    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
    private List<TaskSchedule> tasks;
    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
    private long checkIntervalMillis;
    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
    private boolean runTasksConcurrently;

    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
    TaskSchedulerServiceBuilder() {
    }

    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
    public TaskSchedulerServiceBuilder tasks(List<TaskSchedule> tasks) {
        this.tasks = tasks;
        return this;
    }

    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
    public TaskSchedulerServiceBuilder checkIntervalMillis(long checkIntervalMillis) {
        this.checkIntervalMillis = checkIntervalMillis;
        return this;
    }

    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
    public TaskSchedulerServiceBuilder runTasksConcurrently(boolean runTasksConcurrently) {
        this.runTasksConcurrently = runTasksConcurrently;
        return this;
    }

    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
    public TaskSchedulerService build() {
        return new TaskSchedulerService(tasks, checkIntervalMillis, runTasksConcurrently);
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
    public String toString() {
        return "TaskSchedulerService.TaskSchedulerServiceBuilder(" +
                "tasks=" + this.tasks + ", " +
                "checkIntervalMillis=" + this.checkIntervalMillis + ", " +
                "runTasksConcurrently=" + this.runTasksConcurrently + ")";
    }
}    
@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(justification = "generated code")
public TaskSchedulerService() {
}
    
}
