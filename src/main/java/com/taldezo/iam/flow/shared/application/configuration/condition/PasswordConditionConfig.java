/*
 * Declares a flow selection condition plugin with no settings, so its builder and its no-argument
 * constructor yield equivalent empty instances; its description says it needs a user store whose
 * password hashes are readable.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Condition to determine whether the current user has a password. Requires a user store "
        + "where the password hash is readable, e.g. a database.",
        displayName = "Has Password")
@NoArgsConstructor
@Builder
public class PasswordConditionConfig implements FlowConditionConfig {
}
