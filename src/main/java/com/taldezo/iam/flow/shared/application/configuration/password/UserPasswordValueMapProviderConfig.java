/*
 * Configuration with no properties for a value map provider. Its @Plugin description says it
 * provides passwords entered during the current session as strings, under the keys the password
 * check steps configure. Steps with no key configured store no password for it to provide.
 */
package com.taldezo.iam.flow.shared.application.configuration.password;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The class has no fields, so the builder and the no-args constructor both produce an instance
 * with no settings, and force = true has nothing to set. Because the class is final, no subclass
 * can add properties.
 */
@NoArgsConstructor(force = true)
@Builder
@Plugin(
        displayName = UserPasswordValueMapProviderConfig.USER_PASSWORD_VALUE_MAP_PROVIDER_CONFIG_NAME,
        description = "<p>Provides entered passwords as strings, under the keys configured by the corresponding"
                + " password check steps.</p>\n"
                + "<p>If the step does not have any key configured, no password attribute will be stored in the flow"
                + " session.</p>\n"
                + "<p>Only passwords entered (and stored) during the current session can be provided. Persisted"
                + " passwords are hashed and not available.</p>\n"
                + "<p>Provides all passwords under the key that they were stored during the current session.</p>"
)
public final class UserPasswordValueMapProviderConfig implements ValueMapProviderConfig {

    public static final String USER_PASSWORD_VALUE_MAP_PROVIDER_CONFIG_NAME = "User Passwords Map";
}
