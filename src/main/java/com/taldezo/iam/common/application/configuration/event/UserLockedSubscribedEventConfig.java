/*
 * Configures a subscription to the user-locked event, from either app, filtered by one optional
 * regex on the lock reason. Unlike the created and role-change configs, it declares no validator.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Event that is triggered when a user's account is locked.",
        displayName = "User Locked"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserLockedSubscribedEventConfig implements LoginappUserSubscribedEventConfig, AdminappUserSubscribedEventConfig {
    /**
     * The default ".*" matches any lock reason. In the example values the dots are escaped, so
     * they match a literal dot rather than any character.
     */
    @Getter
    @RegexProperty(
            description = "A pattern for matching the lock reason. If the lock reason does not match, the event will not be handled.",
            optional = true,
            defaultValue = ".*",
            exampleValues = {
                    ".*",
                    "LockReason\\.TooManyLoginFailed",
                    "LockReason\\.MaxWrongOldPassword",
                    "LockReason\\.MaxUnlockAttemptsExceeded",
                    "LockReason\\.FraudReportedByUser"
            }
    )
    private Pattern lockReason;
}
