/*
 * Holds the settings of the API Policy Service web application as a plugin configuration, and
 * checks that the configured shared secret works as an HS512 key. It holds a mandatory
 * technical-client repository, the mandatory shared secret, a context extractor and two optional
 * global references for user trail logging and correlation IDs, and exposes them through getters.
 * The two optional settings are returned wrapped in Optional. As a RestConfigSpec it gives fixed
 * answers: no username transformers, no base URI and no link rewriting. Asking it for request
 * authentication settings throws. The static validator runs independently of any instance and
 * reads the secret through the plugin configuration by property name.
 */
package com.taldezo.iam.apipolicyservice.application.configuration;

import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfig;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.logging.CorrelationIdSettingsConfig;
import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmHmac;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.taldezo.iam.common.domain.service.jwt.signature.HmacJwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierImpl;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.core.misc.util.context.NoContextExtractor;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.techclient.application.configuration.TechClientRepositoryConfig;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.plugin.api.config.Environment.CURRENT_VM;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;
import static com.taldezo.iam.plugin.framework.misc.AppId.appId;

/**
 * FieldDefaults makes each field declared without an access modifier private, while the constants
 * keep their explicit public modifier; the fields are not final, so the no-args constructor leaves
 * them null until they are set.
 */
@Plugin(
        description = "Configures the API Policy Service web application." +
        "<p>This web application currently offers a REST endpoint targeted at Airlock WAF that allows to retrieve " +
        "information about a technical client by resolving a given API key. " +
        "Among other, the returned information contains details about the technical client and associated plans " +
        "(including rate limits).</p>",
        displayName = "API Policy Service"
)
@PluginLicenseRestriction(moduleAffiliation = "ApiPolicyService")
@Groups(groupSequence = {
        "Basic Settings",
        "Advanced Settings",
    },
    openGroups = {"Basic Settings"}
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class ApiPolicyServiceAppConfig implements RestConfigSpec {
    public static final String API_POLICY_SERVICE_DISPLAY_NAME = "API Policy Service";
    // Built through appId from a fixed string, so the identifier is the same on every use.
    public static final AppId API_POLICY_SERVICE_CONFIG_IDENTIFIER = appId("api-policy-service");
    public static final String WAF_REQUEST_ID_HEADER = "X-AL-RequestId";
    public static final String WAF_SESSION_ID_HEADER = "X-AL-SessionId";
    public static final String WAF_REMOTE_ADDR_HEADER = "X-AL-RemoteAddr";

    // Mandatory, so the getter is expected to return a value once the configuration is loaded.
    @PluginProperty(
        description = "A repository that allows to configure the DB access concerning API policy service " +
            "functionality.",
        optional = false
        )
    @GroupProperty(groupIdentifier = "Basic Settings")
    TechClientRepositoryConfig repository;

    @StringProperty(
            description = "<p>Shared secret to verify the JWT signature. Must be the same as on the Airlock Gateway " +
                "(WAF) using this API Policy Service endpoint.</p>" +
                "<p>The shared secret must be encoded in base64. The minimal required unencoded length is at least " +
                "512 bits. Configuration validation fails if the secret is too short.</p>" +
                "<p>One can, for example, generate a random secret with 512 bits (64 bytes) as base64 encoded string "
                + "using openssl as follows: <code>openssl rand -base64 96</code></p>",
            isSensitive = true,
            optional = false
    )
    @GroupProperty(groupIdentifier = "Security Settings")
    String sharedSecret;
    // Must match the name of the sharedSecret field, because the validator looks up the property
    // value by this string; renaming only one of them would make validation read a different
    // property.
    public static final String HMAC_KEY_PROPERTY_NAME = "sharedSecret";

    // When left unset, the default is NoContextExtractor, and contexts are not supported for this
    // property itself.
    @PluginProperty(
            description = "Specifies how a context is to be extracted from a request.",
            optional = true,
            defaultValue = NoContextExtractor.class,
            supportsContexts = false
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    ContextExtractor contextExtractor;

    @PluginProperty(
            description = "<p>Configures the database settings to use when persisting user trail log entries.</p>\n" +
                    "<p>If this value is defined, then all user trail log messages generated by the API Policy\n" +
                    "Service App module will additionally be forwarded to the database configured within the\n" +
                    "referenced repository plugin.</p>\n" +
                    "<p>All forwarded log entries are stored inside the table \"USER_TRAIL_LOG\". Note that\n" +
                    "setting this value does not disable writing log messages to the API Policy Service\n" +
                    "log file.</p>",
            globalPluginReference = "globalUserTrailLogRepository",
            optional = true

    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    UserTrailLogRepositoryConfig logUserTrailToDatabase;

    @PluginProperty(
            displayName = "Correlation ID Settings",
            description = "<p>Defines settings for correlation ID transfer and logging inside the Api Policy Service module.</p>\n" +
                    "<p>If undefined, no correlation ID will be logged for this module.</p>",
            globalPluginReference = "globalCorrelationIdSettings",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    CorrelationIdSettingsConfig correlationIdSettings;

    // Returns an empty Optional when no user trail repository is configured, so callers only write
    // to the database when one is present.
    public Optional<UserTrailLogRepositoryConfig> getUserTrailLogRepositoryConfig() {
        return Optional.ofNullable(logUserTrailToDatabase);
    }

    public Optional<CorrelationIdSettingsConfig> getCorrelationIdSettingsConfig() {
        return Optional.ofNullable(correlationIdSettings);
    }

    // Throws instead of returning an empty Optional, so any caller that asks for this setting
    // fails at runtime.
    @Override
    public Optional<RequestAuthenticationConfig> getRequestAuthenticationConfig() {
        throw new UnsupportedOperationException(
                "Credential extraction is not configurable for API Policy Service.");
    }

    @Override
    public List<UsernameTransformer> getUsernameTransformers() {
        // An empty list, so usernames pass through unchanged.
        return Collections.emptyList();
    }

    @Override
    public Optional<String> getBaseUri() {
        return Optional.empty();
    }

    @Override
    public boolean isLinkResponseRewritingEnabled() {
        return false;
    }

    public TechClientRepositoryConfig getRepository() {
        return repository;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public ContextExtractor getContextExtractor() {
        return contextExtractor;
    }

    // Because the method is static and receives the raw PluginConfiguration, it checks the secret
    // before any instance of this class exists.
    @ConfigurationValidator
    public static void ensureHmacAlgorithmAndKeyWork(
            PluginConfiguration pc,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valenv
    ) throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        // the key is only checked when validating within the running VM
        if (valenv != CURRENT_VM) {
            return;
        }

        // Resolves the value the property will actually have for the given environment and
        // context, rather than a raw stored string.
        String hmacKey = effectiveStringConfigValue(pc, HMAC_KEY_PROPERTY_NAME, env, context);

        // The same key is checked against the signer and the verifier rules for HS512, since one
        // shared secret is used for both.
        Optional<JwtSettingsValidationError> signerError = HmacJwtSigner.validate(JwsAlgorithmHmac.HS512, hmacKey);
        Optional<JwtSettingsValidationError> verifierError =
                JwtSignatureVerifierImpl.validate(JwsAlgorithmHmac.HS512, hmacKey);
        if (signerError.isPresent() || verifierError.isPresent()) {
            // The signer error wins when both checks fail; verifierError::get only runs when no
            // signer error exists, and the enclosing check then guarantees a verifier error, so
            // get never throws.
            JwtSettingsValidationError error = signerError.orElseGet(verifierError::get);
            // The exception is reported on the sharedSecret property, with the error's optional
            // cause passed on as null when it has none.
            throw new PropertyConstraintViolationException(
                    HMAC_KEY_PROPERTY_NAME, pc, env, context,
                    error.getMessage(), error.getCause().orElse(null)
            );
        }
    }
}
