/*
 * Describes the plugin settings that send a user to a remote consent page and accept the answer
 * back. On the way out it holds the consent page URL, the JWT signer, the JWT encrypter and the
 * validity in seconds. On the way back it holds the callback URL, the signature verifier and the
 * decrypter, plus an optional Airlock Gateway role. Field annotations declare each property and
 * its group, and the three `@ConfigurationValidator` methods check the effective values. Both URLs
 * must parse and use https. The role must be a name with at most two numeric suffixes. Consent
 * storage is reported as disabled for every instance.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDecrypter;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketEncrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.annotations.VisibleForTesting;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.regex.Pattern;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(
        description = "<p>IAM will redirect the user to the configured remote consent "
                + "URL to confirm OAuth 2.0 scopes.</p>"
                + "<p>The remote site must implement the Remote Consent Protocol."
                + " Please refer to the documentation for further information.</p>",
        displayName = OAuth2RemoteConsentConfig.OAUTH_2_0_REMOTE_CONSENT_DISPLAY_NAME
)
@Groups(
        groupSequence = { OAuth2RemoteConsentConfig.REQUEST_SETTINGS, OAuth2RemoteConsentConfig.RESPONSE_SETTINGS,
                OAuth2RemoteConsentConfig.REMOTE_CONSENT_SITE_SETTINGS },
        openGroups = { OAuth2RemoteConsentConfig.REQUEST_SETTINGS, OAuth2RemoteConsentConfig.RESPONSE_SETTINGS,
                OAuth2RemoteConsentConfig.REMOTE_CONSENT_SITE_SETTINGS }
)
@PluginLicenseRestriction(moduleAffiliation = "RemoteConsent")
public final class OAuth2RemoteConsentConfig implements OAuth2ConsentConfig {

    // Group names are referenced both by `@Groups` (`groupSequence` and `openGroups`) and by each
    // field's `@GroupProperty`. Changing a string here therefore updates both places at once.
    static final String REQUEST_SETTINGS = "Request Settings";
    static final String RESPONSE_SETTINGS = "Response Settings";
    static final String REMOTE_CONSENT_SITE_SETTINGS = "Remote Consent Site Settings";

    public static final String OAUTH_2_0_REMOTE_CONSENT_DISPLAY_NAME = "OAuth 2.0 Remote Consent";

    @StringProperty(
            description = "URL for the remote consent page to redirect the user to. "
                    + "For security reasons, only https URLs are allowed.",
            displayName = "Remote Consent URL",
            exampleValues = "https://example.com/remoteconsent",
            optional = false)
    @GroupProperty(groupIdentifier = REQUEST_SETTINGS)
    private String remoteConsentUrl;
    // Key that `validateRemoteConsentUrl` passes down to read the effective value and to name the
    // property in a violation. It matches the field name.
    public static final String REMOTE_CONSENT_URL = "remoteConsentUrl";

    @PluginProperty(
            description = "Settings that are used for signing the JWT contained in "
                    + "the consent request. This JWT is sent to the remote site.",
            displayName = "JWT Signer",
            optional = false)
    @GroupProperty(groupIdentifier = REQUEST_SETTINGS)
    private JwtSigner signer;

    @PluginProperty(
            description = "Settings that are used for encrypting the JWT contained in the consent request.",
            displayName = "JWT Encrypter",
            optional = false)
    @GroupProperty(groupIdentifier = REQUEST_SETTINGS)
    private JwtTicketEncrypter encrypter;

    // Values start at 1. The declared default of 1800 seconds is a 30-minute lifetime for the
    // outgoing request JWT.
    @IntegerProperty(
            description = "Number of seconds JWT contained in the consent request is valid for.",
            displayName = "Validity [s]",
            minValue = 1,
            defaultValue = 1800,
            exampleValues = { 60, 1800 },
            optional = true)
    @GroupProperty(groupIdentifier = REQUEST_SETTINGS)
    private int validity;

    @StringProperty(
            description = "URL for the callback from the remote consent page. "
                    + "This URL is included in the consent request JWT. The remote site "
                    + "must use this URL to redirect the user back to IAM. "
                    + "For security reasons, only https URLs are allowed.",
            displayName = "Callback URL",
            exampleValues = {
                    "https://iam.example.com/auth-login/ui/app/auth/oauth2/consent/confirm",
                    "https://iam.example.com/auth-login/oauth2-confirm" },
            optional = false)
    @GroupProperty(groupIdentifier = RESPONSE_SETTINGS)
    private String callbackUrl;
    // Key used by `validateCallbackUrl`, in the same way that `REMOTE_CONSENT_URL` is used for the
    // consent page URL.
    public static final String CALLBACK_URL = "callbackUrl";

    @PluginProperty(
            description = "Settings that are used for verifying the MAC or signature of "
                    + "the JWT containing the user consent. This JWT is sent by the remote site.",
            displayName = "JWT Signature Verifier",
            optional = false)
    @GroupProperty(groupIdentifier = RESPONSE_SETTINGS)
    private JwtSignatureVerifier verifier;

    @PluginProperty(
            description = "Settings that are used for decrypting the JWT sent by the remote site.",
            displayName = "JWT Decrypter",
            optional = false)
    @GroupProperty(groupIdentifier = RESPONSE_SETTINGS)
    private JwtTicketDecrypter decrypter;

    // No Lombok getter is generated for this field. Callers read it only through `wafCredential`,
    // which wraps a missing value in an empty `Optional`.
    @StringProperty(
            description = "<p>The Airlock Gateway (WAF) role / credential that is set "
                    + "when accessing the remote consent site.</p>"
                    + "<p>This can be used when IAM and the remote consent site provider "
                    + "are behind the same Airlock Gateway and you want to restrict the "
                    + "access to the remote consent site by a specific Gateway mapping.</p>"
                    + "<p>The name of the credential can be followed by a colon and the "
                    + "<em>idle timeout</em> of the credential in seconds, e.g. "
                    + "\"myrole:300\" sets the credential \"myrole\" that will expire after 5 minutes of client inactivity.</p>"
                    + "<p>With a second colon and a second number, the <em>life-time</em> can be set, "
                    + "e.g. \"myrole:300:3600\" will set the credential \"myrole\" for a maximum of 1 hour, "
                    + "but it will also expire after 5 minutes of client inactivity.</p>",
            displayName = "Airlock Gateway (WAF) Role for Remote Consent Site",
            exampleValues = "remote_consent_site",
            optional = true)
    @GroupProperty(groupIdentifier = REMOTE_CONSENT_SITE_SETTINGS)
    @Getter(AccessLevel.NONE)
    private String airlockGatewayRole;
    // Key used by `validateRemoteConsentSiteRole` to read the effective role value and to label a
    // violation.
    public static final String AIRLOCK_GATEWAY_ROLE_FIELD = "airlockGatewayRole";

    // Applies the parse-and-https check to the consent page URL. A failure is raised as a
    // `PropertyConstraintViolationException` tied to `remoteConsentUrl`.
    @ConfigurationValidator
    public static void validateRemoteConsentUrl(
            PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context,
            Environment env)
            throws ConfigurationException {
        validateUrlProperty(config, configEnv, context, REMOTE_CONSENT_URL);
    }

    // Runs the same two URL checks on the callback URL, so a violation is reported against
    // `callbackUrl`.
    @ConfigurationValidator
    public static void validateCallbackUrl(
            PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context,
            Environment env)
            throws ConfigurationException {
        validateUrlProperty(config, configEnv, context, CALLBACK_URL);
    }

    // Reads the effective string for the given configuration environment and context. It parses
    // that string first, because the protocol check needs a parsed `URL` whose protocol can be
    // read. Only then does it require https, so a malformed value never reaches the protocol
    // check.
    @VisibleForTesting
    static void validateUrlProperty(
            PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context,
            String propertyName)
            throws PropertyTypeMismatchException, PropertyConstraintViolationException {
        var value = StringPropertyValueReader.effectiveStringConfigValue(
                config, propertyName, configEnv, context);
        var url = validateUrl(config, configEnv, context, value, propertyName);
        validateHttps(config, configEnv, context, url, propertyName);
    }

    private static URL validateUrl(
            PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context,
            String value,
            String propertyName)
            throws PropertyConstraintViolationException {
        // Parse errors are converted into a property violation that carries the parser's message.
        // For example, "example.com/consent" has no scheme, so `new URL` fails with a "no
        // protocol" message.
        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            throw new PropertyConstraintViolationException(
                    propertyName, config, configEnv, context, "Malformed URL: " + e.getMessage());
        }
    }

    private static void validateHttps(
            PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context, URL url,
            String propertyName)
            throws PropertyConstraintViolationException {
        if (!"https".equals(url.getProtocol())) {
            throw new PropertyConstraintViolationException(
                    propertyName, config, configEnv, context,
                    "Unsupported URL protocol " + LogUtil.quote(url.getProtocol()) + ". Please use \"https\".");
        }
    }

    // Matches one or more non-colon characters, then zero to two ":digits" suffixes. "myrole",
    // "myrole:300" and "myrole:300:3600" match. "myrole:", "myrole:abc", "myrole:1:2:3" and "a:b"
    // do not.
    private static final Pattern WAF_CREDENTIAL_WITH_TIMEOUTS_PATTERN =
            Pattern.compile("^[^:]+(:\\d+){0,2}$");

    @ConfigurationValidator
    public static void validateRemoteConsentSiteRole(
            PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context,
            Environment env)
            throws ConfigurationException {
        var value = StringPropertyValueReader.effectiveStringConfigValue(
                config, AIRLOCK_GATEWAY_ROLE_FIELD, configEnv, context);

        // An unset role (null) is accepted, because the property is optional. An empty string
        // fails, since the pattern needs at least one name character. The literal "none" is
        // refused separately, even though it fits the pattern.
        if (value != null && (!WAF_CREDENTIAL_WITH_TIMEOUTS_PATTERN.matcher(value).matches()
                || "none".equals(value))) {
            throw new PropertyConstraintViolationException(
                    AIRLOCK_GATEWAY_ROLE_FIELD, config, configEnv, context, "Invalid credential syntax");
        }
    }

    // Returns the configured role text unchanged, including any timeout suffixes. It returns an
    // empty `Optional` when no role is set.
    public Optional<String> wafCredential() {
        return Optional.ofNullable(airlockGatewayRole);
    }

    // Fixed at false for this consent type, whatever properties are set.
    @Override
    public boolean isEnableConsentStorage() {
        return false;
    }
}
