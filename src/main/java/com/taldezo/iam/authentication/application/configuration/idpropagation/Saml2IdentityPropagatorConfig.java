/*
 * Holds the plugin configuration for a SAML 2.0 identity propagator that, per its description,
 * either starts IdP-initiated SSO or continues SP-initiated SSO. It carries a required service
 * provider identifier and an optional setting for the header that carries the redirect URI. Lombok
 * generates a builder plus all-args and no-args constructors, and two getters read the fields,
 * wrapping only the optional one in an Optional.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.login.application.configuration.location.propagate.HeaderURIPropagationConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.saml2.application.configuration.Saml2ServiceProviderIdConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        displayName = Saml2IdentityPropagatorConfig.SAML_IDENTITY_PROPAGATOR_DISPLAY_NAME,
        description =
                "Either starts SAML 2.0 IdP-Initiated Single-Sign On (SSO) with the configured default Service Provider "
                        + "or continues SP-Initiated SSO if a previous Authentication Request has been sent by the SP.")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class Saml2IdentityPropagatorConfig implements IdentityPropagationConfig {
    public static final String SAML_IDENTITY_PROPAGATOR_DISPLAY_NAME = "SAML 2.0 Identity Propagator";

    @PluginProperty(
            displayName = "SP Entity ID",
            description =
                    "The identifier of the SP to use in case of IdP-Initiated SSO. For SP-Initiated SSO, "
                            + "the SP in the Authentication Request must always match this configured identifier.",
            optional = false)
    private Saml2ServiceProviderIdConfig serviceProviderId;

    /**
     * Its value equals the field name serviceProviderId, so renaming that field without changing
     * this string would leave the two out of step.
     */
    public static final String SERVICE_PROVIDER_ID_PROPERTY = "serviceProviderId";

    /**
     * When left null, the plugin description says the default X-Forward-URL header is used
     * instead.
     */
    @PluginProperty(
            displayName = "Custom Header URI Propagation Settings",
            description =
                    "If configured, overrides the default 'X-Forward-URL' header used to transmit the redirect URI to "
                            + "the SPA. Useful for custom SPAs.",
            optional = true)
    private HeaderURIPropagationConfig headerURIPropagationConfig;

    /**
     * Returns Optional.empty() when the property was never set, for example after the no-args
     * constructor or a builder call that skips it.
     */
    public Optional<HeaderURIPropagationConfig> getHeaderURIPropagationConfig() {
        return Optional.ofNullable(headerURIPropagationConfig);
    }

    /**
     * Unlike the header getter, returns the field unwrapped and checks nothing, so a builder call
     * that omits it yields null here.
     */
    public Saml2ServiceProviderIdConfig getServiceProviderId() {
        return serviceProviderId;
    }
}
