/*
 * Declares a plugin configuration with no fields for a value map that exposes data about the
 * user's successful authentication. It is marked both as a general value map provider and as one
 * usable with events. Its only content is a display name and three map key strings, which the
 * plugin description reuses so the documented keys are the very same strings as the constants.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.application.configuration.event.EventReadyValueMapProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The description is built by concatenating the key constants into HTML. This only compiles
 * because they are compile-time constants, and it keeps the listed keys in step with any change to
 * their values.
 */
@Plugin(
        displayName = AuthenticationDataValueMapProviderConfig.AUTHENTICATION_DATA_MAP_PROVIDER_DISPLAY_NAME,
        description = "<p>Provides some data about the successful authentication of the user." +
                "</p>" +
                "<p>" +
                "Currently, the following values are provided:" +
                "<ul>" +
                "<li><b>" + AuthenticationDataValueMapProviderConfig.AUTH_TOKEN_ID_KEY + "</b>: Auth Token ID (available as soon as the user has used a second factor for authentication in this session).</li>" +
                "<li><b>" + AuthenticationDataValueMapProviderConfig.AUTHENTICATION_TIMESTAMP_KEY + "</b>: timestamp (as date object) of the successful authentication (available as soon as the user has successfully authenticated for the first time in this session). Can be used by template-based providers to format the timestamp into a specific date format.</li>" +
                "<li><b>" + AuthenticationDataValueMapProviderConfig.AUTHENTICATION_TIMESTAMP_EPOCH_KEY + "</b>: timestamp (as number of milliseconds since epoch) of the successful authentication (available as soon as the user has successfully authenticated for the first time in this session).</li>" +
                "</ul>" +
                "</p>"
)
@Builder
@NoArgsConstructor
public final class AuthenticationDataValueMapProviderConfig implements ValueMapProviderConfig, EventReadyValueMapProviderConfig {
    public static final String AUTHENTICATION_DATA_MAP_PROVIDER_DISPLAY_NAME = "Authentication Data Map";
    public static final String AUTH_TOKEN_ID_KEY = "auth-token-id";
    /**
     * The authentication time is offered under two keys: this one as a date object for
     * template-based formatting, and the next one as epoch milliseconds.
     */
    public static final String AUTHENTICATION_TIMESTAMP_KEY = "authentication-timestamp";
    public static final String AUTHENTICATION_TIMESTAMP_EPOCH_KEY = "authentication-timestamp-millis";
}
