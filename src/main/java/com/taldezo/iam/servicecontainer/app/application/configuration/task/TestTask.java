/*
 * A test task that raises its progress percentage by one per step until it reaches 100, logging
 * each new value at info level with the system info log type. Between steps it sleeps for
 * sleepMillis. The class is both the plugin configuration and the task logic: getLogic returns the
 * same instance, so executeInternal reads the configured sleep interval directly. After each sleep
 * it polls checkShouldStop and returns early if a stop was requested.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import static com.taldezo.iam.elog.api.LogTypes.SERVER_INFO_SYS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

@Plugin(description = "Task for testing.<p>Task counting from 1 to 100 in about 30 seconds. The task logs the counter to the log file on error level.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TestTask extends AbstractTask implements TaskConfig {

    private static final ELogger LOG = ELoggerFactory.getLogger(TestTask.class);

    /**
     * With this default, 100 steps of 300 ms take about 30 seconds, plus logging and polling time.
     */
    private static final long DEFAULT_SLEEP_MILLIS = 300;
    private static final long REFERENCE_SLEEP_MILLIS = 1_000;
    private static final long EXAMPLE_SLEEP_MILLIS = 2_000;

    @LongProperty(description = "Number of milliseconds between each written log statement.", optional = true, minValue = 0, maxValue = Long.MAX_VALUE, exampleValues = {
            DEFAULT_SLEEP_MILLIS, REFERENCE_SLEEP_MILLIS, EXAMPLE_SLEEP_MILLIS }, defaultValue = DEFAULT_SLEEP_MILLIS)
    private Long sleepMillis;

    @Override
    public void executeInternal() {
        // The loop starts from the current progress, so a task that is already partly done needs
        // fewer steps. At 100 or more the body never runs.
        while (getProgressPercentage() < 100) {

            setProgressPercentage(getProgressPercentage() + 1);
            LOG.info(SERVER_INFO_SYS, "TestTask completion: " + getProgressPercentage() + "%");

            /* completed by default in about 30 seconds, configurable via sleepMillis */
            ThreadUtils.sleepInterruptibly(sleepMillis, MILLISECONDS);

            /* Poll regularly to check whether the job should be stopped */
            if (checkShouldStop()) {
                LOG.info(SERVER_INFO_SYS, "TestTask has been asked to stop.");
                // The loop ends before reaching 100, so progress stays at the last logged value.
                return;
            }

        }
    }

    @Override
    public Task getLogic() {
        // The configured instance is itself the runnable task.
        return this;
    }
}
