/*
 * Plugin configuration of the SAML 2.0 IdP for flow-based authentication. It holds the IdP entity
 * settings, the relying service providers and the AuthnContextClassRef mappings. It also holds the
 * protocol, host, port, context path and server list under which the IdP is reached, plus
 * single-logout options and UI URIs that are set only for a custom SPA. Lombok generates a
 * builder, an all-args constructor and a no-args constructor. Nullable settings are exposed as
 * Optional, and the URI strings are parsed on every getter call rather than when the configuration
 * is loaded.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.login.application.configuration.targetapp.WafCredentialProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Configures the SAML 2.0 Identity Provider (IdP) of the flow-based authentication and the
 * service providers that rely on it.
 */
@Plugin(displayName = "SAML 2.0 Flow IdP",
        description = "<p>Configures the SAML 2.0 Identity Provider (IdP) and the Service Providers (SPs) that rely on it.</p>")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
public final class Saml2FlowIdpConfig {

    /**
     * Required; holds the entity configuration of the IdP itself, as opposed to the SPs in
     * serviceProviders.
     */
    @Getter
    @PluginProperty(optional = false, displayName = "IdP Entity Settings",
            description = "Configures the Identity Provider (IdP) entity.")
    private Saml2IDPEntityConfig idpEntitySettings;

    @Getter
    @Singular
    @PluginListProperty(optional = true, displayName = "Service Providers",
            description = "The Service Providers (SPs) that rely on this IdP.")
    private List<Saml2ServiceProviderAccessConfig> serviceProviders;

    /**
     * List order is significant, since the first matching mapping is chosen; the builder's
     * single-element adder is authnContextMapping(...).
     */
    @Getter
    @Singular
    @PluginListProperty(optional = true, displayName = "Authentication Context Mappings",
            description = "The AuthnContextClassRef of the assertion is the one of the first mapping whose flow condition holds.")
    private List<AuthnContextMapping> authnContextMappings;

    /**
     * No field getter is generated; callers read it through getDefaultAuthnContextUri, where null
     * becomes an empty Optional.
     */
    @StringProperty(optional = true, displayName = "Default AuthnContextClassRef",
            description = "The AuthnContextClassRef of the assertion when no mapping applies.",
            exampleValues = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport")
    private String defaultAuthnContextUri;

    /**
     * Kept as a raw string and converted to a URI only in getCustomAuthenticationUri, so a
     * malformed value surfaces at that call, not at load time.
     */
    @StringProperty(optional = true, displayName = "Authentication URI",
            description = "<p>The URI of the UI where the user logs in during SSO.</p>" +
                    "<p><b>Must only be configured when using a custom SPA.</b></p>")
    private String customAuthenticationUri;

    @StringProperty(optional = true, displayName = "Logout URI",
            description = "<p>The URI of the UI where the logout continues during Single-Logout.</p>" +
                    "<p><b>Must only be configured when using a custom SPA.</b></p>")
    private String customLogoutUri;

    /**
     * Already a compiled Pattern; it is exposed only as an Optional through
     * getCustomLogoutResumeUriPattern.
     */
    @RegexProperty(optional = true, displayName = "Logout Resume URI Pattern",
            description = "<p>The absolute location where the logout resumes after Single-Logout must match this pattern.</p>" +
                    "<p><b>Must only be configured when using a custom SPA.</b></p>")
    private Pattern customLogoutResumeUriPattern;

    /**
     * The default and allowed values come from the property metadata; an instance built with the
     * Lombok builder keeps null here unless protocol(...) is called.
     */
    @Getter
    @StringProperty(optional = true, defaultValue = "https", allowedValues = {"https", "http"},
            description = "The protocol under which the IdP is reached.")
    private String protocol;

    @Getter
    @StringProperty(optional = false, description = "The host name under which the IdP is reached.",
            exampleValues = "login.example.com")
    private String host;

    /**
     * A primitive int, so a builder that never sets it yields 0, which lies outside the declared
     * range of 1 to 65535; builder callers must set it explicitly.
     */
    @Getter
    @IntegerProperty(optional = true, defaultValue = 443, minValue = 1, maxValue = 65535,
            description = "The port under which the IdP is reached.")
    private int port;

    /**
     * The empty-string default places the IdP at the root path; with the example value /auth, it
     * sits under that prefix on the host.
     */
    @Getter
    @StringProperty(optional = true, defaultValue = "", description = "The context path under which the IdP is reached.",
            exampleValues = "/auth")
    private String contextPath;

    @Getter
    @Singular("server")
    @StringListProperty(optional = true, displayName = "Server List",
            description = "The URLs of all servers of a load-balanced setup. Empty for a single server.")
    private List<String> serverList;

    /**
     * A primitive boolean, so an unset builder value is false, which matches the declared default.
     */
    @Getter
    @BooleanProperty(optional = true, defaultValue = "false", displayName = "Clear Gateway Session on SLO",
            description = "Whether Single-Logout also ends the session on the Airlock Gateway (WAF).")
    private boolean clearGatewaySessionOnSlo;

    /**
     * No field getter; it is read through getTemporarySloCredentialProvider as an Optional.
     */
    @PluginProperty(optional = true, displayName = "Temporary SLO Credential",
            description = "Provides a temporary credential on the Gateway (WAF) while Single-Logout runs.")
    private WafCredentialProviderConfig temporarySloCredentialProvider;

    /**
     * Scans in configured order and returns the first SP whose entity ID equals spEntityId, so a
     * later SP with the same ID is never returned; with no match, the result is empty. The SP's
     * entity config is dereferenced for each element.
     */
    public Optional<Saml2ServiceProviderAccessConfig> getServiceProvider(String spEntityId) {
        return serviceProviders.stream()
                .filter(sp -> sp.getSpEntityConfig().getEntityId().equals(spEntityId))
                .findFirst();
    }

    /**
     * Empty when no default AuthnContextClassRef is configured.
     */
    public Optional<String> getDefaultAuthnContextUri() {
        return Optional.ofNullable(defaultAuthnContextUri);
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed string, and the string is parsed
     * anew on each call; customLogoutUri below behaves the same way.
     */
    public Optional<URI> getCustomAuthenticationUri() {
        return Optional.ofNullable(customAuthenticationUri).map(URI::create);
    }

    public Optional<URI> getCustomLogoutUri() {
        return Optional.ofNullable(customLogoutUri).map(URI::create);
    }

    public Optional<Pattern> getCustomLogoutResumeUriPattern() {
        return Optional.ofNullable(customLogoutResumeUriPattern);
    }

    /**
     * Empty unless a credential provider for the time Single-Logout runs is configured.
     */
    public Optional<WafCredentialProviderConfig> getTemporarySloCredentialProvider() {
        return Optional.ofNullable(temporarySloCredentialProvider);
    }

    /**
     * An AuthnContextClassRef that applies when its flow condition holds.
     */
    @Plugin(displayName = "SAML 2.0 AuthnContext Mapping",
            description = "Sets the AuthnContextClassRef of the assertion when the flow condition holds.")
    @Getter
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static final class AuthnContextMapping {

        /**
         * Required; the mapping's authnContextUri applies only when this condition holds for the
         * flow.
         */
        @PluginProperty(optional = false, description = "The condition on the authentication flow.")
        private FlowConditionConfig flowCondition;

        /**
         * Required; the class reference written when this mapping is the one selected.
         */
        @StringProperty(optional = false, displayName = "AuthnContextClassRef",
                description = "The AuthnContextClassRef to use when the condition holds.",
                exampleValues = "urn:oasis:names:tc:SAML:2.0:ac:classes:MobileTwoFactorContract")
        private String authnContextUri;
    }
}
