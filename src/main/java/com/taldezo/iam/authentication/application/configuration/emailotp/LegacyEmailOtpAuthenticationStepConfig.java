/*
 * Holds the settings of an interactive authentication flow step that emails a generated one-time
 * code to the user and then checks the code the user enters. The plugin framework fills the
 * annotated fields through the no-arg constructor. Code can instead use the Lombok builder, whose
 * private constructor passes the generic flow-control settings to the superclass and stores the
 * email-specific ones itself. The @Groups sequence orders the property groups for display, and the
 * next actions come from GenericOtpCheckingStep. A static validator, marked with
 * @ConfigurationValidator, rejects any configuration whose effective message template lacks the
 * $TOKEN$ placeholder.
 */
package com.taldezo.iam.authentication.application.configuration.emailotp;

import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.application.configuration.masking.MaskingConfig;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.otp.GenericOtpCheckingStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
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
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.Strings;

@Getter
@NoArgsConstructor
@Plugin(
    displayName = "Legacy Email OTP Authentication Step",
    description =
        """
        <p>Configuration for an authentication flow step to check an OTP sent via email.</p>\
        <b>Note:</b> Emails are neither confidential nor authentic (i.e. the user cannot be sure that the email is \
        really from Airlock IAM and Airlock IAM cannot be sure that the email is delivered to the correct user). \
        Therefore, this step must not be used for high-security applications.</p>\
        """)
@NextActions(GenericOtpCheckingStep.GenericOtpStepActions.class)
@Groups(
    groupSequence = {
      "Basic Settings",
      "Security Settings",
      "Tags/Guards",
      "Flow Control",
      "Advanced Settings"
    },
    openGroups = "Basic Settings")
public final class LegacyEmailOtpAuthenticationStepConfig extends AbstractInteractiveFlowStepConfig
    implements StepConfigForAuthenticationFlows {

  // Mandatory plugin that sends the message; its description also makes it responsible for the
  // mail server, the sender address and signing.
  @GroupProperty(groupIdentifier = "Basic Settings")
  @PluginProperty(
      optional = false,
      description =
          "Email service plugin. This defines what mail server is used for sending the email. "
              + "It also defines the sender address and whether the email should be signed or not.")
  private EmailService emailService;

  // The default of exactly "$TOKEN$" already holds the placeholder, so an unset template passes
  // the validator below; the multi-line example value holds it as well.
  @GroupProperty(groupIdentifier = "Basic Settings")
  @StringProperty(
      optional = true,
      isMultiLineText = true,
      exampleValues =
          """
          <b>Authentication Code</b>\
          <p>In order to access our services, please provide the following security code: <code>$TOKEN$</code></p>\
          <b>Best Regards,<br/>Your Airlock IAM Server</b>\
          """,
      defaultValue = "$TOKEN$",
      description =
          "Message template used to create the message text sent to the user. "
              + "<p>The string $TOKEN$ in the message template is mandatory and is replaced by the generated OTP.</p>"
              + "<p>If the message text is in HTML code, enable the property \"Message Template Is HTML\".</p>")
  private String messageTemplate;

  // Must stay equal to the field name messageTemplate, because the validator reads the configured
  // value by this key and reports violations against it; renaming the field alone would make the
  // validator read a different property.
  private static final String MESSAGE_TEMPLATE_FIELD = "messageTemplate";

  // The default is true even though the default template "$TOKEN$" contains no markup.
  @GroupProperty(groupIdentifier = "Basic Settings")
  @BooleanProperty(
      optional = true,
      displayName = "Message Template Is HTML",
      defaultValue = "true",
      description = "Enable if the message template is HTML code.")
  private boolean messageTemplateIsHtml;

  // Mandatory, with no default, so every configuration has to supply its own subject line.
  @GroupProperty(groupIdentifier = "Basic Settings")
  @StringProperty(
      optional = false,
      exampleValues = "Security Code for Login",
      description = "The subject used in the email.")
  private String emailSubject;

  // Off by default, so a code entered in the wrong case counts as a failed attempt.
  @GroupProperty(groupIdentifier = "Security Settings")
  @BooleanProperty(
      optional = true,
      defaultValue = "false",
      description = "If enabled, the case of characters is ignored when checking OTPs.")
  private boolean ignoreCase;

  // Mandatory persister from which the user's email address is loaded before sending.
  @GroupProperty(groupIdentifier = "Basic Settings")
  @PluginProperty(
      optional = false,
      description = "Credential persister to load the email address of the user.")
  private CredentialPersister credentialPersister;

  // Optional; leaving it null means the email address is returned unmasked in REST responses.
  @GroupProperty(groupIdentifier = "Basic Settings")
  @PluginProperty(
      optional = true,
      description =
          "Settings for masking the email address in the REST API responses."
              + " Please refer to the REST API documentation for further details."
              + "<p>If left empty, the email address will not be masked.</p>")
  private MaskingConfig maskingSettings;

  // Wraps the nullable field so callers get an empty Optional rather than null when masking is not
  // configured.
  public Optional<MaskingConfig> getMaskingSettings() {
    return Optional.ofNullable(maskingSettings);
  }

  // Optional, and falls back to ExtendedStringGenerator when not set, so a configuration never
  // needs to name a generator.
  @GroupProperty(groupIdentifier = "Basic Settings")
  @PluginProperty(
      description = "The string generator plugin to generate the OTP.",
      optional = true,
      defaultValue = ExtendedStringGenerator.class,
      displayName = "OTP Generator")
  private SecretStringGenerator otpGenerator;

  // minValue 0 rules out negative values. 0 disables expiry, while for example 120 rejects a
  // correct code entered more than two minutes later with TOKEN_EXPIRED.
  @GroupProperty(groupIdentifier = "Security Settings")
  @IntegerProperty(
      optional = true,
      displayName = "OTP Validity [seconds]",
      defaultValue = 0,
      minValue = 0,
      description =
          "The number of seconds for which an OTP is valid. "
              + "If the OTP is entered correctly but after its expiration, authentication will fail. (TOKEN_EXPIRED)."
              + "<p>The value 0 (zero) disables this feature, i.e. OTPs never expire (this is the default).</p>",
      exampleValues = {0, 30, 120})
  private int otpValiditySeconds;

  // minValue 0 rules out negative values. The default 0 gives the user a single attempt, and
  // larger values allow that many wrong entries before the process is aborted.
  @GroupProperty(groupIdentifier = "Security Settings")
  @IntegerProperty(
      optional = true,
      minValue = 0,
      defaultValue = 0,
      description =
          "The number of times the user may enter a wrong OTP before the authentication process"
              + " is aborted. If set to zero (the default), only one attempt is possible. This is more"
              + " secure but less user-friendly.",
      exampleValues = {0, 3, 5})
  private int maxRetries;

  // maxLength is bound to TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH so the
  // identifier always fits that lock reason. Two step instances left at the default "EMAIL" share
  // one failed-attempt counter.
  @GroupProperty(groupIdentifier = "Advanced Settings")
  @StringProperty(
      optional = true,
      displayName = "Authentication Method ID",
      defaultValue = "EMAIL",
      maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
      description =
          "The identifier of the authentication method for this step. Since the authentication method is also"
              + " the identifier for failed login attempts for this step, distinct identifiers must be chosen if"
              + " multiple instances of the same step type are used to check different credentials (e.g., two"
              + " password step instances check two different passwords).<p>Example: a system tracks two"
              + " passwords per user. Password 1 is used in flow A, password 2 in flow B. These two steps must"
              + " have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>If only one"
              + " identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as"
              + " follows. Assuming an attacker knows the user's password 1, they get an unlimited number of"
              + " attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a"
              + " successful login on flow A.<p>To prevent such attacks, use two different counters by setting"
              + " the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively.</p>")
  private String authenticationMethodId;

  // Private, so it is reached only through the generated builder, where @Singular on
  // interactiveGotoTargets adds one-at-a-time adder methods. Values the builder omits get Java
  // defaults (null, false, 0), not the property defaults, so for example messageTemplateIsHtml
  // ends up false and otpGenerator ends up null.
  @Builder
  private LegacyEmailOtpAuthenticationStepConfig(
      FlowConditionConfig skipCondition,
      FlowConditionConfig preCondition,
      boolean requiresActivation,
      List<TagConfig> tagsOnSuccess,
      @Nullable StepIdConfig stepId,
      @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
      List<DynamicStepActivationConfig> dynamicStepActivations,
      Map<String, StepIdConfig> onFailureGotos,
      List<ValueMapProviderConfig> customResponseAttributes,
      List<ValueMapProviderConfig> customFailureResponseAttributes,
      EmailService emailService,
      String messageTemplate,
      boolean messageTemplateIsHtml,
      String emailSubject,
      boolean ignoreCase,
      CredentialPersister credentialPersister,
      int otpValiditySeconds,
      int maxRetries,
      SecretStringGenerator otpGenerator,
      String authenticationMethodId,
      MaskingConfig maskingSettings) {
    // Passes the ten shared flow-control settings (conditions, activation, tags, step id, gotos
    // and response attributes) to the superclass in the order its constructor expects.
    super(
        skipCondition,
        preCondition,
        requiresActivation,
        tagsOnSuccess,
        stepId,
        interactiveGotoTargets,
        dynamicStepActivations,
        onFailureGotos,
        customResponseAttributes,
        customFailureResponseAttributes);
    // The step-specific values are stored exactly as given, with no checks in this constructor.
    this.emailService = emailService;
    this.messageTemplate = messageTemplate;
    this.messageTemplateIsHtml = messageTemplateIsHtml;
    this.emailSubject = emailSubject;
    this.ignoreCase = ignoreCase;
    this.credentialPersister = credentialPersister;
    this.otpValiditySeconds = otpValiditySeconds;
    this.maxRetries = maxRetries;
    this.otpGenerator = otpGenerator;
    this.authenticationMethodId = authenticationMethodId;
    this.maskingSettings = maskingSettings;
  }

  /** Rejects configurations whose message template lacks the $TOKEN$ placeholder. */
  @ConfigurationValidator
  public static void assureTokenReplacementInMessageTemplate(
      PluginConfiguration config,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment valenv)
      throws ConfigurationException {

    // Reads the template through the MESSAGE_TEMPLATE_FIELD key from the raw plugin configuration,
    // because this static method has no access to an instance field.
    var messageTemplate =
        StringPropertyValueReader.effectiveStringConfigValue(
            config, MESSAGE_TEMPLATE_FIELD, env, context);
    // Strings.CS does a case-sensitive search and treats a null template as not containing the
    // text. For example, "Code: $token$" and a null value are both rejected, while "Code: $TOKEN$"
    // passes.
    if (!Strings.CS.contains(messageTemplate, "$TOKEN$")) {
      // Names the property, configuration, environment and context so the violation is reported
      // against the message template setting, not the step as a whole.
      throw new PropertyConstraintViolationException(
          MESSAGE_TEMPLATE_FIELD,
          config,
          env,
          context,
          "The email message template does not contain the token replacement \"$TOKEN$\".");
    }
  }
}
