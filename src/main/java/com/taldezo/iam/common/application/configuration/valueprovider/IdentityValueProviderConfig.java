/*
 * Holds the settings for a provider whose string value represents an identity, and it serves as
 * both a string value provider and a user profile value provider. Its single setting is the
 * generator config, which decides how the value is produced. Lombok supplies the builder and
 * constructors but no getter.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.identity.IdentityGeneratorConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.application.configuration.user.UserProfileValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Provides a string value representing an identity. How this value is generated depends on the configured {@link
 * IdentityGeneratorConfig identity generator}.
 *
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
        description = "Provides a string value representing an identity."
)
public final class IdentityValueProviderConfig implements StringValueProviderConfig, UserProfileValueProviderConfig {

    /**
     * This setting is required, and no default is declared, so an instance built without it holds
     * null.
     */
    @PluginProperty(description = "Defines how the identity should be generated.", optional = false)
    private IdentityGeneratorConfig identityGenerator;
}
