/*
 * Holds the settings for a scheduled job that removes expired Remember-Me tokens, and turns them
 * into a runnable Task. It carries two values: the Remember-Me settings that decide which tokens
 * are expired, and the number of tokens deleted per batch. getLogic hands this whole object to
 * RememberMeTokenCleanupTaskFactory, so the task it builds gets both values from this one
 * instance. Lombok generates a getter for each field, both constructors and a public builder, so
 * the object can be filled by reflection or built in code.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.rememberme;

import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.infrastructure.rememberme.RememberMeTokenCleanupTaskFactory;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Remember-Me Token Clean-up Task",
        description = "<p>" +
                "Task to clean up either lifetime or idle timeout expired Remember-Me tokens. " +
                "Idle timeout expired tokens will only be removed when renewed once." +
                "</p>" +
                "<p>" +
                "In order to minimize database locks, the task doesn't delete all expired tokens in one transaction but " +
                "deletes the tokens in configurable batches." +
                "</p>" +
                "<p>" +
                "It is recommended to schedule this task with a daily interval during a time with little traffic. " +
                "Depending on the total number of tokens and the number of deletable Remember-Me tokens, the task might " +
                "take some time but a proper \"Batch Size\" will keep row locks at a minimum." +
                "</p>")
@Groups(groupSequence = {"Basic Settings"},
        openGroups = {"Basic Settings"})
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder(access = AccessLevel.PUBLIC)
public class RememberMeTokenCleanupTaskConfig implements TaskConfig {

    // Required setting, placed in "Basic Settings". The class-level @Groups lists that group first
    // and marks it open, so this setting is visible without expanding anything.
    @PluginProperty(displayName = "Remember-Me Settings",
            description = "Configuration defining the Remember-Me settings used for clean-up.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private RememberMeConfig rememberMeConfig;

    // The annotation declares this optional, with a default of 1000 and an allowed range of 100 to
    // 20000. As a primitive int it holds 0 when the builder or the no-argument constructor leaves
    // it unset, because Lombok does not apply the annotation's default.
    @IntegerProperty(
            description = "<p>" +
                    "During clean-up, tokens are deleted in batches of this size. This makes sure that any row " +
                    "locks on the database are very short-lived, not affecting parallel token modifications. " +
                    "This value should not be set too high to prevent very long running transactions." +
                    "</p>" +
                    "<p>" +
                    "Token clean-up will repeat deleting this number of tokens until all expired tokens have " +
                    "been cleaned up. Therefore, this task can take some time when a lot of expired tokens are present." +
                    "</p>" +
                    "<p>" +
                    "This size should be chosen so that every batch does not take longer than 5 seconds. The " +
                    "average runtime of the batches can be found in the task's logs." +
                    "</p>",
            optional = true,
            defaultValue = 1000,
            minValue = 100,
            maxValue = 20000,
            exampleValues = {1000, 5000})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int batchSize;

    @Override
    public Task getLogic() {
        // Passes this instance itself rather than its two fields, so the factory receives both
        // settings in one argument. Each call returns whatever Task the factory produces.
        return RememberMeTokenCleanupTaskFactory.rememberMeTokenCleanupTask(this);
    }
}
