/*
 * Declares the plugin settings for token_endpoint_auth_method: a list of accepted literal values
 * and a mandatory flag, with Lombok getters, constructors and builder. Unlike the other metadata
 * configs it lists plain strings, not patterns, so each accepted method must be written out
 * exactly.
 */
package com.taldezo.iam.techclientreg.application.configuration.registration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.techclientreg.api.application.configuration.oauth2.OAuth2ClientMetadataProcessorConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(displayName = "Token Endpoint Auth Method Processor", description = TokenEndpointAuthMethodProcessorConfig.DESCRIPTION)
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TokenEndpointAuthMethodProcessorConfig implements OAuth2ClientMetadataProcessorConfig {
    protected static final String DESCRIPTION = "Processes the \"token_endpoint_auth_method\" metadata attribute." +
            " The value is taken from the request as long as it matches the configured allowed values" +
            " and doesn't exceed the length limit imposed by the database.";

    @StringListProperty(description = "Allowed values limiting the token endpoint auth method requested by the client.",
            defaultValue = {"none", "client_secret_post", "client_secret_basic"},
            optional = true,
            exampleElements = {"none", "client_secret_post", "client_secret_basic"}
    )
    private List<String> allowedValues;

    /**
     * Declared default "false" matches the primitive's value when the builder leaves it unset, so
     * a missing or unlisted method is not an error unless this is turned on.
     */
    @BooleanProperty(description = "If the attribute is mandatory " +
            "a <em>valid</em> value is required, or else an error is returned. " +
            "If it is not mandatory, invalid values are silently ignored.",
            defaultValue = "false",
            optional = true)
    private boolean mandatory;
}
