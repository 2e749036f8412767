/*
 * Extends the RADIUS base configuration with optional password-change support made of two fields:
 * a password settings reference and a boolean switch. The two overridden getters give the password
 * service and policy only when the switch is on and settings are present, and an empty Optional
 * otherwise. A static validator runs on the raw plugin configuration and rejects the combination
 * "switch on, settings absent". The builder constructor passes every base parameter to the
 * superclass unchanged and then stores the two fields of its own.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.radius;

import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordSettings;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.authen.locking.TemporaryLockingSettings;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusResponseModifier;
import com.taldezo.iam.servicecontainer.app.application.service.radius.service.RadiusRolesConfiguration;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

/**
 * A RADIUS server implementation that provides the authentication scheme defined by a configurable
 * underlying authenticator as RADIUS service.
 */
@Plugin(
    description =
        "A RADIUS server implementation that provides the authentication scheme "
            + "defined by a configurable underlying authenticator as RADIUS service.",
    displayName = "Radius Authentication Service")
@PluginLicenseRestriction(moduleAffiliation = "RadiusServer")
@Groups(
    groupSequence = {
      "Basic Settings",
      "Optional Authentication Settings",
      "Reply Message Settings",
      "Advanced Settings"
    },
    openGroups = "Basic Settings")
@NoArgsConstructor
public final class RadiusServiceConfig extends RadiusServiceConfigBase {

  // May stay null when nothing is configured, since the property is optional. The getters wrap it
  // in Optional.ofNullable for that reason. The annotation also lets it point to the shared plugin
  // named globalPasswordSettings.
  @PluginProperty(
      description =
          "The password settings. If defined, password change is enabled over the RADIUS interface.",
      optional = true,
      globalPluginReference = "globalPasswordSettings")
  @GroupProperty(groupIdentifier = "Optional Authentication Settings")
  private PasswordSettings passwordSettings;

  // Must equal the field name above, because the validator looks the property up by this string
  // and reports its violation against it. Renaming the field without this constant would make the
  // lookup miss.
  private static final String PASSWORD_SETTINGS_FIELD = "passwordSettings";

  // Defaults to false, so settings that are configured but left without this switch do not turn
  // password change on.
  @BooleanProperty(
      description =
          "If enabled, password change is enabled over the RADIUS interface (requires password settings).",
      optional = true,
      defaultValue = "false")
  @GroupProperty(groupIdentifier = "Optional Authentication Settings")
  private boolean enablePasswordChange;

  // Property key used by the validator to read the switch; it has to track the field name in the
  // same way.
  private static final String ENABLE_PASSWORD_CHANGE_FIELD = "enablePasswordChange";

  @Override
  Optional<PasswordService> getPasswordService() {
    // The switch is checked before the settings, so configured settings with the switch off still
    // yield an empty result.
    if (!enablePasswordChange) {
      return Optional.empty();
    }
    // With the switch on and settings null, this gives an empty Optional instead of throwing. The
    // validator rejects that combination when it runs.
    return Optional.ofNullable(passwordSettings).map(PasswordSettings::getPasswordService);
  }

  @Override
  Optional<PasswordPolicy> getPasswordPolicy() {
    // Applies the same two conditions as getPasswordService, so both getters return empty in
    // exactly the same cases.
    if (!enablePasswordChange) {
      return Optional.empty();
    }
    return Optional.ofNullable(passwordSettings).map(PasswordSettings::getPasswordPolicy);
  }

  // Fails only when both conditions below hold. Example: enablePasswordChange true with
  // passwordSettings unset throws. Either the switch off or the settings present passes. The
  // exception names the passwordSettings property, not the switch.
  @ConfigurationValidator
  static void validateRadiusServerConfig(
      PluginConfiguration config,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment validationEnvironment)
      throws ConfigurationException {
    // Short-circuit evaluation means the settings property is read only when the switch is on.
    if (isPasswordChangeEnabled(config, env, context)
        && isPasswordSettingsFieldIsSet(config, env, context)) {
      // Passing config, env and context lets the exception point at the passwordSettings property
      // of this configuration.
      throw new PropertyConstraintViolationException(
          PASSWORD_SETTINGS_FIELD, config, env, context,
          "Password settings are required if password change is enabled.");
    }
  }

  private static boolean isPasswordChangeEnabled(
      PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
      throws PropertyConstraintViolationException, PropertyTypeMismatchException {
    // Boolean.TRUE.equals maps a null effective value to false, so an unread or missing switch
    // counts as disabled.
    return Boolean.TRUE.equals(
        BooleanPropertyValueReader.effectiveBooleanPropertyValue(
            config, ENABLE_PASSWORD_CHANGE_FIELD, env, context));
  }

  /** Returns true if the password settings are missing from the configuration. */
  private static boolean isPasswordSettingsFieldIsSet(
      PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
      throws PropertyTypeMismatchException {
    // Compares the effective plugin value with null, so this yields true when the settings are
    // missing, despite what the method name suggests.
    return PluginPropertyValueReader.effectivePluginPropertyValue(
            config, PASSWORD_SETTINGS_FIELD, env, context)
        == null;
  }

  // Lombok generates a builder from this constructor's parameters. The no-argument constructor
  // from the class annotation coexists with it, and in that case both fields keep their Java
  // defaults, null and false.
  @Builder
  public RadiusServiceConfig(
      int port,
      String interfaceIp,
      boolean enforceMessageAuthenticator,
      String sharedSecret,
      Authenticator authenticator,
      TemporaryLockingSettings temporaryLockingSettings,
      UserPersister userPersister,
      RadiusAuthorizationConfig authorizationSettings,
      String charsetForPassword,
      boolean blockingIfAsynchronous,
      int authenticatorPollingIntervalMillis,
      int authenticatorPollingTimeoutSecs,
      boolean airlock2FAPasscodeFallback,
      String ssoAttribute,
      RadiusRolesConfiguration radiusRolesConfiguration,
      boolean logRadiusRequests,
      int sessionTableSize,
      int retransmissionTableSize,
      long retransmissionIntervalMillis,
      int packetBufferSize,
      boolean useRsaAceCompatibilityMode,
      String staticRejectedUser,
      String accessAcceptReplyMessage,
      String accessAcceptPasswordChangedReplyMessage,
      String accessDeniedReplyMessage,
      String userLockedReplyMessage,
      String userTemporarilyLockedReplyMessage,
      String notAuthorizedReplyMessage,
      String nextTokenModeReplyMessage,
      String newPinReplyMessage,
      String pinAcceptedReplyMessage,
      String tokenRequiredReplyMessage,
      String credentialUnassignedReplyMessage,
      String indexChallengeReplyMessage,
      String matrixChallengeReplyMessage,
      String changePasswordReplyMessage,
      String confirmPasswordReplyMessage,
      String passwordsDoNotMatchReplyMessage,
      String passwordNotAcceptedReplyMessage,
      String asynchronousReplyMessage,
      List<UsernameTransformer> usernameTransformers,
      String tokenSelectionChoiceMessage,
      boolean usePasswordAsToken,
      List<RadiusResponseModifier> acceptModifiers,
      PasswordSettings passwordSettings,
      boolean enablePasswordChange) {
    // Arguments are positional and many share the type String or boolean, so swapping two of them
    // would still compile. The order must match the base constructor exactly.
    super(
        port,
        interfaceIp,
        enforceMessageAuthenticator,
        sharedSecret,
        authenticator,
        temporaryLockingSettings,
        userPersister,
        authorizationSettings,
        charsetForPassword,
        blockingIfAsynchronous,
        authenticatorPollingIntervalMillis,
        authenticatorPollingTimeoutSecs,
        airlock2FAPasscodeFallback,
        ssoAttribute,
        radiusRolesConfiguration,
        logRadiusRequests,
        sessionTableSize,
        retransmissionTableSize,
        retransmissionIntervalMillis,
        packetBufferSize,
        useRsaAceCompatibilityMode,
        staticRejectedUser,
        accessAcceptReplyMessage,
        accessAcceptPasswordChangedReplyMessage,
        accessDeniedReplyMessage,
        userLockedReplyMessage,
        userTemporarilyLockedReplyMessage,
        notAuthorizedReplyMessage,
        nextTokenModeReplyMessage,
        newPinReplyMessage,
        pinAcceptedReplyMessage,
        tokenRequiredReplyMessage,
        credentialUnassignedReplyMessage,
        indexChallengeReplyMessage,
        matrixChallengeReplyMessage,
        changePasswordReplyMessage,
        confirmPasswordReplyMessage,
        passwordsDoNotMatchReplyMessage,
        passwordNotAcceptedReplyMessage,
        asynchronousReplyMessage,
        usernameTransformers,
        tokenSelectionChoiceMessage,
        usePasswordAsToken,
        acceptModifiers);
    // Both fields are assigned only after the superclass is built, and the getters above read them
    // directly.
    this.passwordSettings = passwordSettings;
    this.enablePasswordChange = enablePasswordChange;
  }
}
