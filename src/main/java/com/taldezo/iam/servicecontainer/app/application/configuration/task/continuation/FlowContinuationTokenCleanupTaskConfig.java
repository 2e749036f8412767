/*
 * Holds the settings of a scheduled task that deletes expired flow continuation tokens in batches,
 * and produces the runnable task from them. The plugin framework fills the annotated fields and
 * checks the raw keepExpiredTokens text with validateTokenDuration. After activation,
 * parseTokenDuration stores the parsed grace period in keepExpiredTokensDuration. getLogic then
 * hands this whole object to FlowContinuationTokenCleanupTaskFactory. keepExpiredTokensDuration is
 * null until parseTokenDuration has run, so the parse step has to come before the object is used
 * as a running task.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.continuation;

import com.taldezo.iam.common.application.configuration.continuation.FlowContinuationRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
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
import com.taldezo.iam.servicecontainer.app.infrastructure.continuation.FlowContinuationTokenCleanupTaskFactory;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.time.Duration;

import static lombok.AccessLevel.PRIVATE;

/**
 * Configuration for the flow continuation token clean-up task.
 */
@Plugin(
        displayName = "Flow Continuation Token Clean-up Task",
        description = """
            Task to clean up expired flow continuation tokens.
            <p>In order to minimize database locks, the task doesn't delete all expired tokens in one
            transaction but deletes the tokens in configurable batches.</p>""")
@Groups(
        groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = "Basic Settings"
)
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
public class FlowContinuationTokenCleanupTaskConfig implements TaskConfig {

    // Mandatory repository settings, exposed through a getter so the task built in getLogic can
    // reach them.
    @PluginProperty(
            description = "Configures the repository for the flow continuation tokens.",
            displayName = "Flow Continuation Repository",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private FlowContinuationRepositoryConfig repository;

    // Raw duration text such as the default "7d"; it has no getter, so only its parsed form in
    // keepExpiredTokensDuration is visible outside this class.
    @StringProperty(description = """
            Expired tokens will not be deleted immediately after their expiration instant but kept for
            the configured duration. This may be useful to inform users that their tokens have expired.
            Tokens will be deleted once this duration has passed since their expiration.""",
            displayName = "Keep Expired Tokens Duration",
            defaultValue = "7d",
            exampleValues = {"8h", "7d", "14d 12h"},
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String keepExpiredTokens;
    // The validator is given this name to find the value in the stored configuration, so it must
    // stay equal to the field name; after a rename without this constant, validation would look up
    // a property that no longer exists.
    private static final String KEEP_EXPIRED_TOKENS_FIELD = "keepExpiredTokens";

    // Declared range is 100 to 20000 with 1000 as default; an instance made through the builder
    // without a batch size gets the Java default 0 instead, because the annotation defaults apply
    // only to framework-read configuration.
    @IntegerProperty(
            description = """
                    During clean-up, tokens are deleted in batches of this size.
                    This makes sure that any row locks on the database are very short-lived, not affecting parallel token modifications.
                    This value should not be set too high to prevent very long running transactions.

                    Token clean-up will repeat deleting this number of tokens until all expired tokens have been cleaned up.
                    Therefore, this task can take some time when a lot of expired tokens are present.

                    This size should be chosen so that every batch does not take longer than 5 seconds. The average runtime of the batches
                    can be found in the task's logs.""",
            optional = true,
            defaultValue = 1000,
            minValue = 100,
            maxValue = 20000,
            exampleValues = {1000, 5000}
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @Getter
    private int batchSize;

    // Derived value with no property annotation, so it is never read from configuration; it is
    // only assigned in parseTokenDuration.
    @Getter
    private Duration keepExpiredTokensDuration;

    // Programmatic constructor used by the builder; it does not set keepExpiredTokensDuration, so
    // such an instance keeps a null duration unless parseTokenDuration is called afterwards.
    @Builder
    public FlowContinuationTokenCleanupTaskConfig(FlowContinuationRepositoryConfig repository, String keepExpiredTokens,
            int batchSize) {
        this.repository = repository;
        this.keepExpiredTokens = keepExpiredTokens;
        this.batchSize = batchSize;
    }

    /**
     * Validate the {@link #keepExpiredTokens} configuration value.
     *
     * @param config                the plugin configuration
     * @param env                   the environment
     * @param context               the configuration context
     * @param validationEnvironment the validation environment
     * @throws ConfigurationException if configuration is invalid
     */
    @ConfigurationValidator
    public static void validateTokenDuration(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

        // Runs against the stored configuration before activation, so a malformed duration is
        // reported at configuration time instead of failing later when parseTokenDuration converts
        // it.
        DurationValidator.validateDurationFieldIfSet(config, KEEP_EXPIRED_TOKENS_FIELD, env, context);
    }

    /**
     * Parse the {@link #keepExpiredTokens} configuration value during runtime config reading.
     */
    @AfterConfigActivation
    void parseTokenDuration() {
        // Converts the text once after activation, so the running task gets a ready Duration
        // instead of parsing on every run; the method is package-private, so code in the same
        // package can call it directly.
        keepExpiredTokensDuration = new DurationParser(keepExpiredTokens).getDuration();
    }

    @Override
    public Task getLogic() {
        // Passes the configuration object itself rather than single values; its
        // keepExpiredTokensDuration is still null at this point unless parseTokenDuration has
        // already run.
        return FlowContinuationTokenCleanupTaskFactory.flowContinuationTokenCleanupTask(this);
    }
}
