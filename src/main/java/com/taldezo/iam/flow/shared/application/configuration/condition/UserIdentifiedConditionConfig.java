/*
 * Declares a settings-free condition plugin whose outcome, per its description, rests on the
 * tentative user ID, so it works inside a user-identifying step but not before one, and it is
 * unfulfilled while no user has been identified.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "<p>Condition that is fulfilled if the user has been identified.</p>"
        + "<p>This condition uses the tentative user ID, which is available as soon as the provided "
        + "username is resolved. This means that it can be used inside, but not before, a user "
        + "identifying step.</p>"
        + "<p>If no user has been identified yet, the condition is not fulfilled.</p>",
        displayName = "User Identified")
@NoArgsConstructor
@Builder
public final class UserIdentifiedConditionConfig implements FlowConditionConfig {
}
