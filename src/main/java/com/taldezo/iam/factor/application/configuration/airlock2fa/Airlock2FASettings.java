/*
 * Holds the global Airlock 2FA configuration as a plugin: the framework fills the annotated
 * private fields, and Lombok supplies the no-argument and all-arguments constructors and a
 * builder. The getters hand values on to other code, turning some raw ones into an Optional, a
 * Duration or a payload-encryption settings object. The static validators work on the raw
 * PluginConfiguration rather than on an instance, reading effective values by field name, so the
 * private field-name constants must equal the field names exactly. validateFactors is a helper
 * that callers pass their own factor-list property name to, and it reports failures against that
 * property.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.application.configuration.airlock2fa.Airlock2FAGlobalSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorPriority;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPayloadEncryptionSettings;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfo;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfoEncryptionImpl;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * Configures the default Airlock 2FA settings.
 */
@Plugin(displayName = "Airlock 2FA Settings",
        description = "Global settings related to Airlock 2FA.")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Groups(groupSequence = {"Basic Settings", "User Enrollment Settings", "Advanced Settings"},
        openGroups = {"Basic Settings", "User Enrollment Settings"})
@SuppressWarnings("PMD.EffectiveImmutableClass")
public final class Airlock2FASettings implements Airlock2FAGlobalSettings {

    public static final String AIRLOCK_2FA_AUTH_METHOD_ID = "AIRLOCK_2FA";

    public static final String AIRLOCK_2FA_SETTINGS_DISPLAY_NAME = "Airlock 2FA Settings";
    // Package-private group identifier used by the enrollment fields; it must stay equal to the
    // matching literal in the class-level @Groups sequence and openGroups, or those fields would
    // point at a group that is not declared there.
    static final String USER_ENROLLMENT_SETTINGS = "User Enrollment Settings";

    public static final String ONLINE_QR_CODE_DISPLAY_NAME = "Online QR Code";
    public static final String ONE_TOUCH_DISPLAY_NAME = "One-Touch";
    public static final String PASSCODE_DISPLAY_NAME = "Passcode";
    public static final String OFFLINE_QR_CODE_DISPLAY_NAME = "Offline QR Code";
    public static final String MOBILE_ONLY_DISPLAY_NAME = "Mobile Only";

    public static final String TRUSTED_SESSION_BINDING_FOR_ACTIVATION_DISPLAY_NAME = "Trusted Session Binding for Activation";
    public static final String TRUSTED_SESSION_BINDING_FOR_RECOVERY_DISPLAY_NAME = "Trusted Session Binding for Recovery";

    // Required property (optional = false), so a configuration without a repository is not
    // accepted by the framework; getRepository returns it without any check.
    @PluginProperty(description = "Configures the repository to store Airlock 2FA data.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Airlock2FARepositoryConfig repository;

    // Also required; the Futurae server access settings are returned as configured by
    // getFuturaeServer.
    @PluginProperty(description = "Configures access to Futurae servers.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private FuturaeServerConfig futuraeServer;

    // When nothing is configured the framework falls back to
    // Airlock2FANoDisplayNameProviderConfig, so this field holds a provider config object even
    // when no display name is wanted.
    @PluginProperty(description = "An optional display name that is displayed in the Airlock 2FA/Futurae mobile application.\n"
            + "As an example, it could be the IAM username or a configured context data item such as the user's email address.\n"
            + "Note that currently the display name will <em>not</em> be updated if the underlying user data changed after the user being enrolled.\n"
            + "<p><b>Privacy warning:</b>\n"
            + "The display name, when configured, will be stored on Futurae's servers.\n"
            + "Sensitive data should therefore not be used as display name.</p>",
            defaultValue = Airlock2FANoDisplayNameProviderConfig.class, optional = true)
    @GroupProperty(groupIdentifier = USER_ENROLLMENT_SETTINGS)
    private Airlock2FAUserAccountDisplayNameProviderConfig accountDisplayNameProvider;

    // The default string "OFF" must name a constant of Airlock2FAFlowBindingMode, because the
    // framework resolves this enum property from that text; renaming the constant would break the
    // default.
    @EnumProperty(displayName = TRUSTED_SESSION_BINDING_FOR_ACTIVATION_DISPLAY_NAME,
            description = "<p>If enabled, activation codes (from a letter or on-screen QR code) can only be used as part of an authenticated session\n"
                    + "with Airlock IAM. If enabled, activation codes are only accepted together with a \"Trusted Session Binding Token\".\n"
                    + "This short-lived token can only be retrieved from an Airlock IAM flow and must be sent to the Futurae server\n"
                    + "together with the activation code.</p>\n"
                    + "<p>This feature ensures that only the intended user can activate a 2FA app/device with a given activation code.\n"
                    + "The standard Airlock 2FA app does not support this feature, a custom mobile app built using the\n"
                    + "Futurae SDK is required.</p>\n"
                    + "<p>Airlock IAM supports three modes for Trusted Session Binding:</p>\n"
                    + "<ul>\n"
                    + "<li><b>Never</b>: Trusted Session Binding is disabled.</li>\n"
                    + "<li><b>Only with Letter</b>: Trusted Session Binding is only enabled for activation letters.</li>\n"
                    + "<li><b>Always</b>: Trusted Session Binding is enabled both for activation letters and on-screen activation.\n"
                    + "For on-screen activation, Trusted Session Binding does not provide additional security because the activation code\n"
                    + "is already bound to an authenticated IAM session, but it could simplify the implementation of the activation process in\n"
                    + "the mobile app.</li>\n"
                    + "</ul>",
            defaultValue = "OFF",
            optional = true)
    @GroupProperty(groupIdentifier = USER_ENROLLMENT_SETTINGS)
    private Airlock2FAFlowBindingMode trustedSessionBindingForActivation;

    // Applies only to devices activated after the setting is on; the value is exposed unchanged
    // through isTrustedSessionBindingForRecovery.
    @BooleanProperty(displayName = TRUSTED_SESSION_BINDING_FOR_RECOVERY_DISPLAY_NAME,
            description = "If enabled, \"Trusted Session Binding for Recovery\" will be enabled on newly activated Airlock 2FA devices. This means "
                    + "that these devices can only be recovered from a backup as part of an authenticated session with Airlock IAM. Already activated "
                    + "devices are not retrospectively affected by this setting.",
            defaultValue = "false",
            optional = true)
    @GroupProperty(groupIdentifier = USER_ENROLLMENT_SETTINGS)
    private boolean trustedSessionBindingForRecovery;

    // Stored in seconds and bounded to 1 through 600 by the annotation;
    // flowBindingTokenValidityDuration converts it, so the default 120 becomes a two-minute
    // Duration.
    @IntegerProperty(
            description = "The amount of time a Trusted Session Binding Token for device activation and recovery is valid in seconds. "
                    + "This setting only has an effect if at least one of the two following conditions is met:"
                    + "<ul>"
                    + "<li>Trusted Session Binding for Activation is set to \"Only with Letter\" or \"Always\".</li>"
                    + "<li>Trusted Session Binding for Recovery is enabled.</li>"
                    + "</ul><p>The duration should not be larger than the \"Session Idle Timeout\" in the Loginapp, to avoid "
                    + "session timeouts when polling the IAM status.</p>",
            displayName = "Binding Token Validity [s]",
            optional = true,
            defaultValue = 120,
            minValue = 1,
            maxValue = 600,
            exampleValues = {30, 60, 120})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int trustedSessionBindingValidity;

    // The display name refers to a constant declared further down; this compiles because
    // annotation values may use any compile-time constant of the class regardless of order.
    @BooleanProperty(displayName = LOCK_USER_ON_FRAUD_DISPLAY_NAME,
            description = "If enabled, the user is locked with reason <code>LockReason.FraudReportedByUser</code> when reporting a\n"
                    + "possible fraudulent authentication attempt via the Airlock 2FA app.\n"
                    + "This is done by rejecting the authentication attempt and then confirming that the attempt was not initiated by the user (in the app dialog).\n"
                    + "<p>Self-unlock is possible when locked by this option.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean lockUserOnFraud;

    public static final String LOCK_USER_ON_FRAUD_DISPLAY_NAME = "Lock User on Fraud";

    // Defaults to false; the flag is exposed unchanged by isAllowFuturaeBypassMode, and the
    // description warns that enabling it disables the Airlock 2FA second-factor checks.
    @BooleanProperty(description = "<p>If enabled, Futurae users that have the bypass mode enabled will be allowed to authenticate /\n"
            + "perform approval with IAM. Otherwise, any authentication or approval attempts for users with the bypass\n"
            + "mode enabled will result in a failure.</p>\n"
            + "<p><i>Warning:</i> Enabling bypass mode effectively disables all Airlock 2FA second factor checks.\n"
            + "Bypass mode should <i>not</i> be used in production environments.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean allowFuturaeBypassMode;

    // A null value means no key is configured; getPayloadEncryptionKey and
    // getPayloadEncryptionSettings both treat null as absent, and validateEncryptionKey only
    // checks the key when it is non-null.
    @StringProperty(description = "The symmetric key to encrypt the authentication/transaction payloads. "
            + "If left empty, the payloads are not encrypted.\n<p>\n"
            + "The encryption of payloads in requests to the Futurae API prevents that intermediate infrastructure such as\n"
            + "a reverse proxy is able to read or alter the confidential data therein.\n"
            + "The encryption key can be obtained from the Futurae Admin Dashboard.\n"
            + "</p>",
            optional = true,
            isSensitive = true,
            displayName = PAYLOAD_ENCRYPTION_KEY_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String payloadEncryptionKey;

    public static final String PAYLOAD_ENCRYPTION_KEY_DISPLAY_NAME = "Payload Encryption Key";
    // Validators look the key up by this name, so it has to match the field name exactly; a
    // mismatch would make both validators read a property that does not exist.
    private static final String PAYLOAD_ENCRYPTION_KEY_FIELD_NAME = "payloadEncryptionKey";

    // Only meaningful together with a key; validatePayloadEncryption rejects the combination of
    // this flag set to true and no key configured.
    @BooleanProperty(description = "When a 'Payload Encryption Key' is configured, 'Unencrypted Payload for Hardware Tokens' should be enabled. "
            + "This setting only applies when a hardware token is used for authentication or approval via Offline QR Code. "
            + "<ul><li>If the option is enabled, the payload is transmitted in plain text (unencrypted).</li>"
            + "<li>If the option is disabled, hardware tokens will not be available for authentication or approval via Offline QR Code, "
            + "since Futurae does not support payload encryption for hardware tokens.</li></ul>"
            + "For security reasons, this exception must be explicitly configured."
            + "<p><b>Note:</b> Enabling this property without configuring a 'Payload Encryption Key' has no effect, "
            + "as the payload is transmitted unencrypted by default.</p>",
            optional = true, defaultValue = "false",
            displayName = UNENCRYPTED_PAYLOAD_FOR_HARDWARE_TOKENS_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean unencryptedPayloadForHWTokens;

    public static final String UNENCRYPTED_PAYLOAD_FOR_HARDWARE_TOKENS_DISPLAY_NAME = "Unencrypted Payload for Hardware Tokens";
    // Same contract as the key field-name constant: it must equal the boolean field's name for
    // BooleanPropertyValueReader to find the value.
    private static final String UNENCRYPTED_PAYLOAD_FOR_HARDWARE_TOKENS_FIELD_NAME = "unencryptedPayloadForHWTokens";

    // Kept as text in the "2d 4h 10m 5s" style and only parsed on demand; its description embeds
    // two display-name constants declared below, so renaming those changes the help text too.
    @StringProperty(description = "<p>If configured, a cooldown period is enabled during which a newly registered device cannot be used for certain operations.</p>"
            + "<p>By default, all Airlock 2FA steps are configured so that devices may not be used during the \""
            + COOLDOWN_PERIOD_DISPLAY_NAME
            + "\". Exceptions can be configured directly on the step by de-activating the \""
            + RESPECT_COOLDOWN_DISPLAY_NAME
            + "\" property.</p>"
            + "<p>The duration must be specified in the format \"2d 4h 10m 5s\" (any part can be omitted).</p>",
            exampleValues = {"10m", "12h", "2d"}, optional = true,
            displayName = COOLDOWN_PERIOD_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String cooldownPeriod;

    // Must equal the field name for DurationValidator to check the right property.
    private static final String COOLDOWN_PERIOD_FIELD = "cooldownPeriod";
    public static final String COOLDOWN_PERIOD_DISPLAY_NAME = "Cooldown Period";
    public static final String RESPECT_COOLDOWN_DISPLAY_NAME = "Respect Cooldown Period";

    public Optional<String> getPayloadEncryptionKey() {
        return Optional.ofNullable(payloadEncryptionKey);
    }

    public boolean isUnencryptedPayloadForHWTokens() {
        return unencryptedPayloadForHWTokens;
    }

    // Reads the effective string list of the given property, maps each entry through
    // Airlock2FAFactor.ofDisplayName and builds an Airlock2FAFactorPriority only to run its
    // checks, then discards it. A FailureException raised while mapping or constructing is
    // rethrown as a constraint violation on factorsProperty, keeping the original message; other
    // exceptions pass through unchanged.
    public static void validateFactors(PluginConfiguration config, String factorsProperty, ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        List<String> factors = StringListPropertyValueReader.effectiveStringListConfigValue(config, factorsProperty, env, context);
        try {
            new Airlock2FAFactorPriority(
                    factors.stream().map(Airlock2FAFactor::ofDisplayName).toList());
        } catch (FailureException e) {
            throw new PropertyConstraintViolationException(factorsProperty, config, env, context, e.getMessage());
        }
    }

    // Runs only when a key is set and tests it by doing a real encryption instead of checking its
    // format.
    @ConfigurationValidator(localOnly = true)
    public static void validateEncryptionKey(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valenv) throws ConfigurationException {
        String key = StringPropertyValueReader.effectiveStringConfigValue(config, PAYLOAD_ENCRYPTION_KEY_FIELD_NAME, env, context);
        if (key != null) {
            try {
                // Encrypts a single sample entry with the configured key; orElseThrow fails if the
                // sample cannot be built, and that failure is also caught below and reported as an
                // invalid key.
                new ExtraInfoEncryptionImpl(key).encrypt(List.of(ExtraInfo.extraInfo("key", "value").orElseThrow()));
            } catch (Exception e) { // NOPMD: we want to catch all exceptions here
                throw new PropertyConstraintViolationException(PAYLOAD_ENCRYPTION_KEY_FIELD_NAME, config, env, context,
                        "Invalid key. Please provide the Base64 encoded 256 Bit key obtained from the Futurae Admin Dashboard.");
            }
        }
    }

    // Delegates entirely to DurationValidator, which by its name checks the cooldown text only
    // when the property is set.
    @ConfigurationValidator(localOnly = true)
    public static void validateCooldownDuration(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        DurationValidator.validateDurationFieldIfSet(config, COOLDOWN_PERIOD_FIELD, env, context);
    }

    // Checks the cross-field rule between the hardware-token flag and the key: flag true with no
    // key fails, naming both properties in the error; a key with the flag false, or neither set,
    // passes.
    @ConfigurationValidator(localOnly = true)
    public static void validatePayloadEncryption(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        boolean unencryptedPayloadForHWTokens = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
                UNENCRYPTED_PAYLOAD_FOR_HARDWARE_TOKENS_FIELD_NAME, env, context);
        String key = StringPropertyValueReader.effectiveStringConfigValue(config, PAYLOAD_ENCRYPTION_KEY_FIELD_NAME, env, context);
        // The order of reads does not matter here because both values are needed; only the pair
        // (true, null) is rejected.
        if (unencryptedPayloadForHWTokens && key == null) {
            throw new PropertyConfigurationException(config, env, context, "Property '%s' must be defined if '%s' is set."
                    .formatted(PAYLOAD_ENCRYPTION_KEY_DISPLAY_NAME, UNENCRYPTED_PAYLOAD_FOR_HARDWARE_TOKENS_DISPLAY_NAME),
                    PAYLOAD_ENCRYPTION_KEY_FIELD_NAME, UNENCRYPTED_PAYLOAD_FOR_HARDWARE_TOKENS_FIELD_NAME);
        }
    }

    // Returns empty when no cooldown is configured; otherwise it parses the stored text again on
    // every call and returns a new Duration each time, relying on the parser for the "2d 4h 10m
    // 5s" format.
    public Optional<Duration> getCooldownDuration() {
        if (cooldownPeriod == null) {
            return Optional.empty();
        }
        return Optional.of(new DurationParser(cooldownPeriod).getDuration());
    }

    // Converts the stored seconds to a Duration, for example 600 becomes ten minutes; the
    // annotation limits keep the value from 1 to 600, so zero or negative durations do not come
    // from a valid configuration.
    public Duration flowBindingTokenValidityDuration() {
        return Duration.ofSeconds(trustedSessionBindingValidity);
    }

    public Airlock2FARepositoryConfig getRepository() {
        return repository;
    }

    public FuturaeServerConfig getFuturaeServer() {
        return futuraeServer;
    }

    public Airlock2FAUserAccountDisplayNameProviderConfig getAccountDisplayNameProvider() {
        return accountDisplayNameProvider;
    }

    public Airlock2FAFlowBindingMode getTrustedSessionBindingForActivation() {
        return trustedSessionBindingForActivation;
    }

    public boolean isTrustedSessionBindingForRecovery() {
        return trustedSessionBindingForRecovery;
    }

    public boolean isLockUserOnFraud() {
        return lockUserOnFraud;
    }

    public boolean isAllowFuturaeBypassMode() {
        return allowFuturaeBypassMode;
    }

    // Builds a new settings object on each call: the first argument is true exactly when a key is
    // non-null, and the flag is passed through as stored. A configuration with the flag set and no
    // key would give (false, true) here, but validatePayloadEncryption already rejects that case.
    public Airlock2FAPayloadEncryptionSettings getPayloadEncryptionSettings() {
        return new Airlock2FAPayloadEncryptionSettings(getPayloadEncryptionKey().isPresent(), unencryptedPayloadForHWTokens);
    }
}
