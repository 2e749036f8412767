/*
 * Holds the settings for a token task that removes aged, unconfirmed email-change tokens and
 * clears the pending email attribute, and hands them to the task logic. The plugin framework fills
 * the fields from configuration, and getLogic wraps this object in a NewEmailCleanUpStrategy,
 * which reads the token provider, user persister, attribute name and day count from it. The class
 * only carries values; all deletion and attribute updates happen in the strategy.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.token.TokenTaskStrategyConfig;
import com.taldezo.iam.servicecontainer.app.domain.model.task.token.NewEmailCleanUpStrategy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * This task is used to delete all IAK tokens older than the configured days.
 * It also sets the new email attribute to null, as the address is not confirmed.
 * */
@Plugin(
        displayName = "New Email Clean-up Strategy",
        description = "Task strategy that deletes all IAK tokens that are older than the configured days. " +
                "Sets the new email attribute back to <code>null</code> as it has not been confirmed.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NewEmailCleanUpStrategyConfig implements TokenTaskStrategyConfig {

    /**
     * The provider is resolved through the global reference, so one shared provider definition can
     * be reused here. The tokens it returns are the only ones the strategy gets to handle.
     */
    @PluginProperty(
            optional = false,
            description = "The token data provider plugin is used to read all tokens to be handled by this task. " +
                    "Should be configured to only return the tokens that should be handled by this task.",
            globalPluginReference = "globalTokenDataProvider")
    private TokenDataProvider tokenDataProvider;

    @PluginProperty(optional = false,
            description = "User persister to load and update technical user data (such as " +
                    "authentication data, login statistics, locking status etc).")
    private UserPersister userPersister;

    /**
     * Lombok's builder does not apply this defaultValue, so an instance made with builder() keeps
     * null here unless the attribute is set explicitly.
     */
    @StringProperty(optional = true,
            defaultValue = "new_email",
            description = "Name of the user context data attribute that contains the user's new and not yet active " +
            "email address. Make sure this attribute is configured as a context data column in the user persister.")
    private String newEmailAttribute;

    /**
     * The builder ignores this default too: if it is not set, this field stays 0 rather than 1.
     */
    @IntegerProperty(optional = true,
            defaultValue = 1,
            exampleValues = {1, 2},
            description = "The number of days to keep the unverified email addresses in the database.")
    private int daysToKeepNewEmail;

    @Override
    public NewEmailCleanUpStrategy getLogic() {
        // Builds a new strategy on every call and passes it this config object itself rather than
        // the separate values.
        return new NewEmailCleanUpStrategy(this);
    }
}
