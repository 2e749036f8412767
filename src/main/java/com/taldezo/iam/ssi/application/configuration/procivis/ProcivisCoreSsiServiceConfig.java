/*
 * Configures an SSI service backed by a remote core API: the base URL, an organization ID, the DID
 * used both to issue credentials and to request proofs, the issuance and verification protocol
 * names, and the HTTP client for the calls. The URL is kept as a plain String, so it can be
 * configured and checked as text, and it becomes a URI only when read. The framework runs
 * validateUrl as a ConfigurationValidator to reject non-absolute URLs. Both protocol fields are
 * optional with defaults, and their values must be ones the remote service is set up to accept.
 */
package com.taldezo.iam.ssi.application.configuration.procivis;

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
@Plugin(displayName = "Procivis One Core SSI Service", description = "SSI service using Procivis Core.")
@PluginLicenseRestriction(moduleAffiliation = "AirlockIAM")
public final class ProcivisCoreSsiServiceConfig implements SsiServiceConfig {

    @StringProperty(description = "The URL where the Procivis Core API can be reached.", displayName = PROCIVIS_URL,
            exampleValues = "https://localhost:3000", optional = false)
    private String procivisUrl;

    /**
     * The validator looks the property up by this name, so it must equal the name of the URL field
     * above. Renaming that field without updating this constant breaks the check.
     */
    private static final String PROCIVIS_CORE_URL_FIELD = "procivisUrl";
    /**
     * Both the property's display name and the validator use this label, so validation refers to
     * the URL by the same name the property shows.
     */
    private static final String PROCIVIS_URL = "Procivis One Core URL";

    @StringProperty(description = "The ID of the organization to use in procivis core.", displayName = "Organization ID",
            exampleValues = "9ae4fe26-8682-40c8-9d5c-5670c0daab22", optional = false)
    private String organizationId;

    @StringProperty(description = """
            Uniquely identifies this Airlock IAM instance when initiating proof requests or when issuing credentials.
            <p>This DID must exist in Procivis One Core.</p>""", displayName = "Issuer / Verifier DID",
            exampleValues = "did:key:zDnaedCJsgVRW7Ap4p7fa8squDoX5h4SVJ5EjdeQ3pZNw73nQ", optional = false)
    private String issuerVerifierDid;

    @StringProperty(description = """
            The issuance protocol to use when communicating with wallets.
            <p>This is dependent on the configuration of the Procivis One Core.</p>""", defaultValue = "OPENID4VCI",
            exampleValues = { "OPENID4VC", "OPENID4VCI_DRAFT13", "OPENID4VCI_DRAFT13_SWIYU" }, optional = true)
    private String issuanceProtocol;

    @StringProperty(description = """
            The verification protocol to use when communicating with wallets.
            <p>This is dependent on the configuration of the Procivis One Core.</p>""", defaultValue = "OPENID4VP",
            exampleValues = { "OPENID4VC", "OPENID4VP_DRAFT20", "OPENID4VP_DRAFT20_SWIYU" }, optional = true)
    private String verificationProtocol;

    @PluginProperty(description = "The HTTP client to use for communicating with the Procivis instance.",
            displayName = "HTTP Client", optional = false)
    private HttpClientConfig httpClient;

    @ConfigurationValidator
    static void validateUrl(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        UriPropertyValidator.uriPropertyValidator(PROCIVIS_CORE_URL_FIELD, PROCIVIS_URL, config, env, context).validateIsAbsolute();
    }

    /**
     * Replaces the Lombok getter so callers receive a URI instead of text. URI.create throws
     * IllegalArgumentException on a malformed string and NullPointerException on null, so a usable
     * result depends on validation having passed.
     */
    public URI getProcivisUrl() {
        return URI.create(procivisUrl);
    }
}
