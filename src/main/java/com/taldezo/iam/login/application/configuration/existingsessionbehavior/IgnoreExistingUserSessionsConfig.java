/*
 * Empty settings that choose to leave an existing user session alone. The class has no properties,
 * only Lombok's no-argument constructor and builder.
 */
package com.taldezo.iam.login.application.configuration.existingsessionbehavior;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Does nothing when there is already a user session.")
@Builder
@NoArgsConstructor
public final class IgnoreExistingUserSessionsConfig implements ExistingUserSessionBehaviorConfig {
}
