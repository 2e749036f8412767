/*
 * Holds the settings of the mTAN (SMS) token controller plugin, filled from the annotated
 * properties, and answers capability questions from admin code. Most queries delegate to the
 * required MtanSettings reference, its mTAN handler or its SMS gateway, so that field must be set
 * before any of them is called, or they throw NullPointerException. The static validator runs on
 * raw configuration before any instance exists: it reads effective property values by name and
 * rejects enabling old-number notification unless a template, an SMS gateway and an OTP generator
 * are all configured.
 */
package com.taldezo.iam.admin.application.configuration.mtan;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanSettings;
import com.taldezo.iam.core.misc.renderer.SecretLetterRenderer;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * The group sequence fixes the order of the three property groups, and the same constant for the
 * notification group is reused by the field annotations below.
 */
@Plugin(displayName = "mTAN/SMS Token Controller", description = "Token controller plugin to handle mTAN (SMS) tokens. In addition to adding, changing and removing phone numbers, this plugin offers the following features:<ul>\t<li>Send OTP code to user's phone (e.g. to authenticate user calling help desk or to verify the number entered manually).</li>\t<li>When changing the phone number, a notification about this can be sent to the old phone number.</li>\t<li>A notification about the registration of a phone number may be sent to the corresponding number.</li>\t<li>Part (or all of) the configured phone numbers may be masked, so the administrator does not see entire numbers.</li></ul>")
@Groups(groupSequence = {"Basic Settings", MtanTokenController.SMS_NOTIFICATION_SETTINGS, "Advanced Settings"}, openGroups = "Basic Settings")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MtanTokenController implements TokenController {

  // Fixed plugin type id returned by getTokenControllerId; it is also the default of the
  // configurable identifier, which may be set to another value such as "SMS".
  public static final String ID = "MTAN";
  // Kept as a compile-time constant because annotation attributes on the class and on fields can
  // only take constants.
  static final String SMS_NOTIFICATION_SETTINGS = "SMS Notification";
  // Required reference to the shared global settings; supportsLabel, maxNumberOfTokens,
  // isEditable, isTestSmsEnabled and the immediate-IAK check all dereference it.
  @Getter
  @PluginProperty(globalPluginReference = "globalMtanSettings", optional = false, description = "Global mTAN settings configuring all kind of aspects concerning mTAN.", displayName = "mTAN Settings")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private MtanSettings mtanSettings;
  // Property names used by the static validator to read values from configuration; each string
  // matches the name of the field it describes.
  private static final String MTAN_SETTINGS_FIELD = "mtanSettings";

  // Defaults to false; when true, the validator also demands a template, an SMS gateway and an OTP
  // generator.
  @BooleanProperty(optional = true, description = "Set to true to inform the old phone number when changing a user's phone number. The message defined by property \"notifyOldNumberTemplate\".", defaultValue = "false")
  @GroupProperty(groupIdentifier = SMS_NOTIFICATION_SETTINGS)
  private boolean notifyOldNumber;
  private static final String NOTIFY_OLD_NUMBER_FIELD = "notifyOldNumber";

  // Stays null when unconfigured, which getNotifyOldNumberTemplate turns into an empty Optional.
  @StringProperty(optional = true, description = "Template text used to inform the old phone number when a new phone number is registered. The template may contain the token \"$OLDNUMBER$\". It is replaced by the old phone number. The template may contain the token \"$NEWNUMBER$\". It is replaced by the new phone number. <p>This property is only relevant if \"notifyOldNumber\" is true.</p>")
  @GroupProperty(groupIdentifier = SMS_NOTIFICATION_SETTINGS)
  private String notifyOldNumberTemplate;
  private static final String NOTIFY_OLD_NUMBER_TEMPLATE_FIELD = "notifyOldNumberTemplate";

  // The only field with a setter; leaving it null disables immediate IAK generation regardless of
  // what the handler supports.
  @PluginProperty(optional = true, description = "If configured, allows to generate an mTAN IAK directly from the admin tool. The administrator requires the 'generateMtanIak' right to perform the operation. Also note that whenever this property is configured, the mTAN Handler configured in the mTAN Settings must be configured such that it supports immediate generation of IAKs.")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  @Setter
  private SecretLetterRenderer secretLetterRenderer;

  // Converted into the authentication method id by getConfiguredId; unlike ID, this value is
  // configurable.
  @TokenControllerId
  @StringProperty(optional = true, defaultValue = ID, description = "Identifier for the credential. This is used as value in the authentication method field in the persistence layer. Make sure this value is the same (for the same credential) in all Airlock IAM components.<p>" + "Make sure the identifier is unique among all configured token controllers.</p>"
      + "<p>The identifier is also used as key to translate the display name of this token controller. The key is assembled as follows: <code>edituserpage.cred.XYZ.title</code> (where XYZ is the identifier).</p>", suggestedValues = {ID, "SMS"})
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String identifier;

  @Getter
  @BooleanProperty(description = "Set this flag to true to automatically order the credential when it is added to a user.", optional = true, defaultValue = "false")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private boolean autoOrderCredential;

  @Getter
  @BooleanProperty(description = "Set this flag to true to automatically order the credential if the user is created. This flag is not required if the \"mTAN Letter User Event Listener\" is configured in the \"Database User Persister\". It is no issue to have configured both.", optional = true, defaultValue = "false")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private boolean autoOrderForNewUsers;

  @BooleanProperty(description = "Set this flag to true to display the letter attributes (used to display generation and delivery dates of credential letters).", optional = true, defaultValue = "false")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private boolean showLetterAttributes;

  // When configured the list must have at least one element; left unset, the field is null rather
  // than an empty list.
  @Getter
  @StringListProperty(description = "Defines a list of context data properties that are considered to part of the credential data. The specified context data properties are deleted (set to \"null\") when the credential is deleted (in addition to the credential data field, the serial number, the letter attribute and the order flag). " +
      "<br/>Make sure, the underlying persister plugin is configured to persist the specified context data properties.",
      optional = true, minElements = 1, exampleElements = {"cert_tbs", "tok_additional_data"})
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private List<String> deletePropertiesWithCredential;

  // Accessor named without the "is" prefix, so Lombok-style bean naming does not apply to this
  // flag.
  public boolean showLetterAttributes() {
    return showLetterAttributes;
  }

  // Reads the template from the shared settings rather than from this controller, so all
  // controllers using the same settings share one OTP message.
  public String getOtpMessageTemplate() {
    return mtanSettings.getNotificationSmsTemplate();
  }

  /**
   * Checks, if messages about number changes are sent to the old phone number.
   *
   * @return true, if messages about number changes are sent to the old phone number.
   */
  public boolean isNotifyOldNumber() {
    return notifyOldNumber;
  }

  /**
   * Checks, if the token may contain a label.
   *
   * @return true, if the token type may contain a label.
   */
  public boolean supportsLabel() {
    // Delegates to the handler configured in the settings; this controller adds no rule of its
    // own.
    return mtanSettings.getMtanHandler().supportsLabel();
  }

  // Both parts must hold: if the handler supports immediate letters but no renderer is configured,
  // the result is false, and vice versa.
  public boolean isImmediateIakLetterGenerationSupported() {
    return mtanSettings.getMtanHandler().isImmediateIakLetterGenerationSupported()
        && secretLetterRenderer != null;
  }

  /**
   * Returns the template used to inform the old phone number.
   */
  public Optional<String> getNotifyOldNumberTemplate() {
    // Wraps the possibly null field so callers need no null check; an empty string is returned as
    // a present value.
    return Optional.ofNullable(notifyOldNumberTemplate);
  }

  /**
   * @return maximum number of tokens allowed for a user.
   */
  public int maxNumberOfTokens() {
    // Taken from the settings' handler, so changing the limit means changing the handler
    // configuration.
    return mtanSettings.getMtanHandler().maxNumberOfTokens();
  }

  /**
   * @return true, if test sms operation is allowed.
   */
  public boolean isTestSmsEnabled() {
    // A gateway alone is not enough: with a gateway set and an OTP template of "   ", isNotBlank
    // fails and the result is false.
    return mtanSettings.getSmsGateway() != null
        && StringUtils.isNotBlank(getOtpMessageTemplate());
  }

  /**
   * @return true, if this plugin allows for editing an existing token
   */
  public boolean isEditable() {
    // Editability is a setting of the shared mTAN settings, not of this controller.
    return mtanSettings.isAdminMayEditPhoneNumber();
  }

  public Optional<SecretLetterRenderer> getSecretLetterRenderer() {
    return Optional.ofNullable(secretLetterRenderer);
  }

  @Override
  public AuthenticationMethods.AuthenticationMethodId getConfiguredId() {
    // Uses the configurable identifier, so two controllers of this type can report different
    // method ids while sharing the same ID.
    return AuthenticationMethods.AuthenticationMethodId.authMethodId(identifier);
  }

  @Override
  public String getTokenControllerId() {
    // Always the constant, independent of the configured identifier.
    return ID;
  }


  /**
   * Validates the dependencies between {@link #NOTIFY_OLD_NUMBER_FIELD} and {@link #NOTIFY_OLD_NUMBER_TEMPLATE_FIELD}. The
   * {@link #NOTIFY_OLD_NUMBER_FIELD} requires {@link #NOTIFY_OLD_NUMBER_TEMPLATE_FIELD} to define a template.
   *
   * @param config                  configuration object of this plugin.
   * @param envAtConfigurationScope environment for the root of this configuration (for example, if
   *                                present, the configuration scope for the instance)
   * @param context                 provides object resolves within the configuration scope.
   * @param validationEnvironment   environment for validation (default only).
   * @throws PropertyConstraintViolationException    if the configuration fails to fulfill constraints.
   * @throws PropertyTypeMismatchException           if the configuration fails to fulfill type requirements.
   */
  @SuppressWarnings("unused")
  @ConfigurationValidator
  public static void validateNotifyOldNumberConstraints(
      final PluginConfiguration config, final ConfigurationEnvironment envAtConfigurationScope,
      final ConfigurationContext context, final Environment validationEnvironment)
      throws PropertyConstraintViolationException, PropertyTypeMismatchException {
    // Resolves the effective settings configuration first, because the gateway and generator
    // checks below look up properties nested inside it rather than in this plugin's own
    // configuration.
    final PluginConfiguration mtanSettings =
        PluginPropertyValueReader.effectivePluginPropertyValue(config, MTAN_SETTINGS_FIELD,
            envAtConfigurationScope, context);
    final PluginConfiguration smsGatewayConfig = PluginPropertyValueReader
        .effectivePluginPropertyValue(mtanSettings, "smsGateway", envAtConfigurationScope,
            context);
    final PluginConfiguration generatorConfig = PluginPropertyValueReader
        .effectivePluginPropertyValue(mtanSettings, "otpGenerator", envAtConfigurationScope,
            context);

    // The reader returns a boxed Boolean that may be null, so the check below tests for null
    // before unboxing to avoid a NullPointerException.
    final Boolean notifyOldNumber =
        BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, NOTIFY_OLD_NUMBER_FIELD,
            envAtConfigurationScope, context);
    final String notifyOldNumberTemplate = StringPropertyValueReader.effectiveStringConfigValue(
        config, NOTIFY_OLD_NUMBER_TEMPLATE_FIELD, envAtConfigurationScope, context);
    // Checks run only when notification is enabled and in a fixed order: template, gateway,
    // generator; the first failure is thrown, so one violation is reported at a time.
    if (notifyOldNumber != null && notifyOldNumber) {
      // Rejects null and the empty string only; a template made of whitespace passes this check.
      if (StringUtils.isEmpty(notifyOldNumberTemplate)) {
        throw new PropertyConstraintViolationException(NOTIFY_OLD_NUMBER_TEMPLATE_FIELD, config,
            envAtConfigurationScope, context,
            "Sending notifications to old number is enabled, but no template is configured.");
      }
      if (smsGatewayConfig == null) {
        // The violation is attached to the smsGateway property of the settings configuration,
        // pointing the administrator at the settings plugin rather than at this one.
        throw new PropertyConstraintViolationException("smsGateway", mtanSettings,
            envAtConfigurationScope, context,
            "Sending notifications to old number is enabled, but no SMS gateway is configured.");
      }
      if (generatorConfig == null) {
        // Likewise attached to the settings configuration, naming its otpGenerator property as the
        // one to fix.
        throw new PropertyConstraintViolationException("otpGenerator", mtanSettings,
            envAtConfigurationScope, context,
            "Sending notifications to old number is enabled, but no token generator is configured.");
      }
    }
  }
}
