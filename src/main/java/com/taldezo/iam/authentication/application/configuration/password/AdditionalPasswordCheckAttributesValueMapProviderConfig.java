/*
 * Empty plugin configuration selecting a value map of extra attributes sent with a password check
 * request, built through Lombok.
 */
package com.taldezo.iam.authentication.application.configuration.password;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The attributes themselves are configured in the authentication flow, not in this class.
 */
@Plugin(
        displayName = "Additional Password Check Attribute Map",
        description = "Provides additional attributes that were sent with the password check request." +
                      "<p><b>Note:</b> The actual additional attributes must be configured in the corresponding " +
                      "authentication flow.</p>"
)
@Builder
@NoArgsConstructor
public final class AdditionalPasswordCheckAttributesValueMapProviderConfig implements ValueMapProviderConfig {
}
