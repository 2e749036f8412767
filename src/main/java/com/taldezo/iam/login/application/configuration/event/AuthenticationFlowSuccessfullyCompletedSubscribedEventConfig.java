package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event that is triggered by the successful completion of an authentication flow.
 */
@NoArgsConstructor
@Plugin(description = "Event that is triggered by the successful completion of an authentication flow.",
        displayName = "Authentication Flow Successfully Completed")
@Builder
public class AuthenticationFlowSuccessfullyCompletedSubscribedEventConfig implements LoginappUserSubscribedEventConfig {
}
