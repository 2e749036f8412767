/*
 * Settings with no properties that select ending an earlier user session. Lombok supplies only a
 * no-argument constructor and an empty builder. The constant repeats the display name written in
 * the annotation.
 */
package com.taldezo.iam.login.application.configuration.existingsessionbehavior;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Terminates a previous user session if no (proper) logout has been performed.", displayName = "Destroy Other User Session")
@Builder
@NoArgsConstructor
public final class DestroyOtherUserSessionConfig implements ExistingUserSessionBehaviorConfig {
    static final String DESTROY_OTHER_USER_SESSION_DISPLAY_NAME = "Destroy Other User Session";
}
