/*
 * Declares a plugin configuration for the user-unlocked event with no properties and no validator,
 * implementing both the Loginapp and Adminapp user subscribed-event config interfaces.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Event that is triggered when a user's account is unlocked.",
        displayName = "User Unlocked"
)
@Builder
@NoArgsConstructor
public class UserUnlockedSubscribedEventConfig implements LoginappUserSubscribedEventConfig, AdminappUserSubscribedEventConfig {
}
