/*
 * Holds the settings of a task that deletes user trail log entries older than a retention period,
 * and turns those settings into a runnable task. The plugin framework fills the annotated fields
 * and checks the retention text with the static validator. It then calls the after-activation
 * hook, which parses that text into a Duration. getLogic combines the repository, the parsed
 * retention and the batch size into a new cleanup logic object, so it needs the hook to have run
 * first.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.usertrail;

import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.domain.model.task.usertrail.UserTrailLogCleanupTaskLogic;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;

/**
 * Configuration for the {@link UserTrailLogCleanupTaskLogic}.
 */
@Plugin(
    description = "<p>Task to clean up stale user trail log entries from the database.</p>\n" +
        "<p>It is recommended to schedule this task during a time with little traffic.\n" +
        "Depending on the number of stale user trail logs, the task may take some time to complete.</p>\n" +
        "<p>Note: The clean up task ignores tenant IDs, all stale log are deleted regardless of their tenant IDs.</p>",
    displayName = "User Trail Log Clean-up Task"
)
@NoArgsConstructor
public final class UserTrailLogCleanupTaskConfig implements TaskConfig {

    /**
     * Required; the framework resolves it from the shared global repository reference, and
     * getLogic asks it for the repository that entries are deleted from.
     */
    @PluginProperty(
        description = "Defines the user trail log database from which expired log entries are to be removed.",
        globalPluginReference = "globalUserTrailLogRepository",
        optional = false
    )
    private UserTrailLogRepositoryConfig databaseRepository;

    /**
     * Text form of the retention, such as "14d 12h"; it stays text so the validator can check it,
     * and is only turned into a Duration in parseTokenDuration.
     */
    @StringProperty(
        description = "<p>Duration to keep user trail log entries in the database after creation.</p>\n" +
            "<p>Log entries that are older than the specified duration are considered stale and will be removed at the\n" +
            "next scheduled clean-up time.</p>",
        defaultValue = "90d",
        exampleValues = {"7d", "14d 12h"},
        optional = true
    )
    private String logRetentionTime;
    /**
     * Must equal the name of the logRetentionTime field, because the validator looks the value up
     * in the configuration by this name.
     */
    private static final String LOG_RETENTION_FIELD = "logRetentionTime";

    /**
     * The annotation bounds it to 100 to 20000, and it is passed unchanged to the cleanup logic as
     * the size of each delete batch.
     */
    @IntegerProperty(
        description = "<p>During clean-up, user trail log entries are deleted in batches of this size.</p>\n" +
            "<p>This ensures that any row locks on the database are very short-lived, not affecting parallel log\n" +
            "insertions. This value should not be set too high to prevent very long running transactions.\n" +
            "User trail log clean-up will repeat deleting this number of logs until all logs not within the retention\n" +
            "time have been cleaned up. Therefore, this task can take some time when a lot of user trail logs are present.</p>\n" +
            "<p>This size should be chosen so that every batch does not take longer than 5 seconds. The average runtime\n" +
            "of the batches can be found in the task's logs.</p>",
        optional = true,
        defaultValue = 1000,
        minValue = 100,
        maxValue = 20000,
        exampleValues = {1000, 5000}
    )
    private int batchSize;

    /**
     * Parsed form of logRetentionTime; it stays null until parseTokenDuration runs, because
     * neither constructor sets it.
     */
    private Duration logRetention;

    /**
     * Sets only the three configurable fields; logRetention is still filled later by
     * parseTokenDuration.
     */
    @Builder
    public UserTrailLogCleanupTaskConfig(
        UserTrailLogRepositoryConfig databaseRepository,
        String logRetentionTime,
        int batchSize) {
        this.databaseRepository = databaseRepository;
        this.logRetentionTime = logRetentionTime;
        this.batchSize = batchSize;
    }

    /**
     * Checks the retention field only when it has a value, so an unset field is not checked here,
     * and a value that cannot be read as a duration raises ConfigurationException.
     */
    @ConfigurationValidator
    public static void validateLogRetentionPeriod(
        PluginConfiguration config,
        ConfigurationEnvironment env,
        ConfigurationContext context,
        Environment validationEnvironment)
        throws ConfigurationException {
        DurationValidator.validateDurationFieldIfSet(config, LOG_RETENTION_FIELD, env, context);
    }

    /**
     * Runs once the configuration is activated, when logRetentionTime has already been set, so the
     * parsed Duration is ready before getLogic needs it.
     */
    @AfterConfigActivation
    void parseTokenDuration() {
        logRetention = new DurationParser(logRetentionTime).getDuration();
    }

    @Override
    public Task getLogic() {
        // Creates a new logic object on each call; for example, a 14d retention with a batch size
        // of 5000 gives a task that removes entries older than fourteen days, 5000 rows per batch.
        return new UserTrailLogCleanupTaskLogic(databaseRepository.getRepository(), logRetention, batchSize);
    }

}
