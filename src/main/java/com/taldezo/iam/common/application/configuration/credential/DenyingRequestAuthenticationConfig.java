/*
 * Declares a property-less plugin configuration for request authentication that always fails,
 * treating every request as if it carried no credential.
 */
package com.taldezo.iam.common.application.configuration.credential;

import com.taldezo.iam.common.api.application.configuration.credential.GenericRequestAuthenticationConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The class has no fields, so its builder and no-argument constructor take no settings.
 */
@Plugin(displayName = "Denying Request Authentication",
        description = "Request Authentication that always fails. " + "Behaves as if no credential is sent with the request.")
@NoArgsConstructor
@Builder
public final class DenyingRequestAuthenticationConfig implements GenericRequestAuthenticationConfig {
}
