/*
 * Configures an SSI service backed by a remote desk API: the base URL, the DID used both to issue
 * credentials and to request proofs, the issuance and verification protocol names, the HTTP
 * client, and a provider for the access token sent with requests. The URL stays a String for
 * configuration and validation and is converted to a URI only when read. The framework runs
 * validateUrl as a ConfigurationValidator and rejects non-absolute URLs. The protocol fields offer
 * suggested values, have defaults and are optional, but the chosen names must be ones the remote
 * service is set up to accept.
 */
package com.taldezo.iam.ssi.application.configuration.procivis;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.ssi.application.configuration.SsiServiceConfig;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Procivis One Desk SSI Service", description = "SSI service using Procivis One Desk.")
@PluginLicenseRestriction(moduleAffiliation = "AirlockIAM")
public final class ProcivisDeskSsiServiceConfig implements SsiServiceConfig {

    @StringProperty(description = "The URL where the Procivis One Desk API can be reached.", displayName = PROCIVIS_URL,
            exampleValues = "https://desk.trial.procivis-one.com", optional = false)
    private String procivisUrl;

    /**
     * This must equal the name of the URL field above, because the validator finds the property by
     * this string.
     */
    private static final String PROCIVIS_URL_FIELD = "procivisUrl";
    /**
     * Shared by the property's display name and the validator, so both refer to the URL under one
     * label.
     */
    private static final String PROCIVIS_URL = "Procivis One Desk URL";

    @StringProperty(description = """
            The DID to use as identifier of IAM as initiator of proof requests or to issue credentials.
            <p>This DID must exist in Procivis One Desk.</p>""", displayName = "Issuer / Verifier DID",
            exampleValues = "did:key:zDnaedCJsgVRW7Ap4p7fa8squDoX5h4SVJ5EjdeQ3pZNw73nQ", optional = false)
    private String issuerVerifierDid;

    @StringProperty(description = """
            The issuance protocol to use when communicating with wallets.
            <p>This is dependent on the configuration of the Procivis One Desk.</p>""", defaultValue = "OPENID4VCI",
            suggestedValues = { "OPENID4VC", "OPENID4VCI_DRAFT13", "OPENID4VCI_DRAFT13_SWIYU" }, optional = true)
    private String issuanceProtocol;

    @StringProperty(description = """
            The verification protocol to use when communicating with wallets.
            <p>This is dependent on the configuration of the Procivis One Desk.</p>""", defaultValue = "OPENID4VP",
            suggestedValues = { "OPENID4VC", "OPENID4VP_DRAFT20", "OPENID4VP_DRAFT20_SWIYU" }, optional = true)
    private String verificationProtocol;

    @PluginProperty(description = "The HTTP client to use for communicating with the Procivis instance.",
            displayName = "HTTP Client", optional = false)
    private HttpClientConfig httpClient;

    /**
     * The token is not stored in this configuration; a StringValueProviderConfig plugin supplies
     * it, so any configured value source can provide it. The property is required, so the service
     * always has a way to get a token.
     */
    @PluginProperty(description = "Provides an Access Token for authorization to the Procivis One Desk.",
            optional = false)
    private StringValueProviderConfig accessTokenProvider;

    /**
     * The ConfigurationValidator hook calls this static method. It accepts only absolute URIs, so
     * a full https address passes while a relative path is rejected before the configuration is
     * used.
     */
    @ConfigurationValidator
    static void validateUrl(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        UriPropertyValidator.uriPropertyValidator(PROCIVIS_URL_FIELD, PROCIVIS_URL, config, env, context).validateIsAbsolute();
    }

    /**
     * Replaces the Lombok getter and builds the URI on each call. URI.create throws
     * IllegalArgumentException for a malformed value and NullPointerException when unset, so a
     * valid result depends on validation having passed.
     */
    public URI getProcivisUrl() {
        return URI.create(procivisUrl);
    }
}
