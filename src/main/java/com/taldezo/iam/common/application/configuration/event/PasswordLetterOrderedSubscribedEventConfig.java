/*
 * Declares a plugin configuration for the password-letter-ordered event that holds no properties
 * and implements both the Loginapp and Adminapp user subscribed-event config interfaces.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Event that is triggered when a password letter has been ordered for a user.",
        displayName = "Password Letter Ordered"
)
@Builder
@NoArgsConstructor
public class PasswordLetterOrderedSubscribedEventConfig implements LoginappUserSubscribedEventConfig, AdminappUserSubscribedEventConfig {
}
