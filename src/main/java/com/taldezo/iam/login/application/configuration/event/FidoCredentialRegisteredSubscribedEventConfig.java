package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event that is triggered by the registration of a FIDO credential.
 */
@NoArgsConstructor
@Plugin(description = "Event that is triggered by the registration of a FIDO credential.",
        displayName = "FIDO Credential Registered")
@Builder
public class FidoCredentialRegisteredSubscribedEventConfig implements LoginappUserSubscribedEventConfig {
}
