/*
 * Configures one entry that maps an AuthnContextClassRef value, as a service provider requests it
 * in its Authentication Request, to the application ID of the authentication flow to start. Both
 * properties are mandatory. Lombok supplies getters, a builder and both constructors.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Maps a RequestedAuthnContext of an Authentication Request to the application ID of the flow
 * to start.
 */
@Plugin(displayName = "RequestedAuthnContext to Flow Application ID",
        description = "Starts the flow of the application ID when the Authentication Request requests the authentication context.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class Saml2RequestedAuthnContextToApplicationIdConfig {

    /**
     * Holds the class reference as the SP sends it, for example the MobileTwoFactorContract URN
     * shown in exampleValues.
     */
    @StringProperty(optional = false, displayName = "Requested AuthnContextClassRef",
            description = "The AuthnContextClassRef value as requested by the Service Provider.",
            exampleValues = "urn:oasis:names:tc:SAML:2.0:ac:classes:MobileTwoFactorContract")
    private String requestedAuthnContextValue;

    /**
     * Wraps the application ID in an ApplicationIdConfig instead of a plain string; it selects
     * which flow starts for the matching request.
     */
    @PluginProperty(optional = false, displayName = "Flow Application ID",
            description = "The application ID of the authentication flow to start.")
    private ApplicationIdConfig flowApplicationId;
}
