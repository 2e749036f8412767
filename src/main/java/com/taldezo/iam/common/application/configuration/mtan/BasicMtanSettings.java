/*
 * Carries the shared mTAN configuration: the handler for mTAN number tokens, the SMS gateway, the
 * originator, the default country calling code, the flash-message default and the number of
 * visible phone digits. The plugin framework fills the annotated fields. The static
 * validateOriginator hook rejects an originator that fails OriginatorValidator's default rules by
 * throwing PropertyConstraintViolationException. Most getters hand back raw field values to
 * callers such as MtanSettingsFactory. The country code and the visible-digit count are instead
 * wrapped into domain types on each call.
 */
package com.taldezo.iam.common.application.configuration.mtan;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.domain.model.phone.VisiblePhoneNumberDigits;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.domain.model.sms.validation.OriginatorValidator;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Strings;

/**
 * Plugin for common settings for mTAN.
 */
@Plugin(description = "The basic settings for mTAN.", displayName = "Basic mTAN Settings")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class BasicMtanSettings {

  @PluginProperty(displayName = "mTAN Handler",
      description = "An mTAN handler retrieves and updates mTAN number tokens.", optional = false)
  private MtanHandler mtanHandler;

  /**
   * Holds the same text as the field name mtanHandler, so the field and this constant must be
   * renamed together.
   */
  public static final String MTAN_HANDLER_PROPERTY_NAME = "mtanHandler";

  @PluginProperty(displayName = "SMS Gateway", description = "The SMS gateway used to send messages.", optional = false)
  private SmsGateway smsGateway;

  @StringProperty(exampleValues = {"Airlock"},
      description = "<p>Originator of the SMS messages.</p>\n"
                    + "<p>There may be restrictions on the originator imposed by the SMS gateway service and by local"
                    + " law.</p>\n"
                    + "<p>The format of the originator must be one of:</p>\n"
                    + "<ul>\n"
                    + "  <li>Numeric characters only, optionally prefixed with a plus sign '+', "
                    + "at most 16 characters</li>\n"
                    + "  <li>Alphanumeric characters, at most 11 characters</li>\n"
                    + "</ul>\n"
                    + "Furthermore, the characters that are allowed may depend on your SMS gateway provider.",
      optional = false)
  private String originator;

  /**
   * Must equal the originator field name, because validateOriginator reads the configured value
   * and reports violations under this key.
   */
  private static final String ORIGINATOR_FIELD = "originator";

  /**
   * Stored as plain text; getDefaultCountryCode strips a leading plus sign before converting it.
   */
  @StringProperty(defaultValue = "41", suggestedValues = {"41", "39", "49", "423"},
      description = """
          Default country code to be used if a phone number does not contain a country code. \
          It is only used when sending messages to the user.""", optional = true, minLength = 1, maxLength = 3)
  private String defaultCountryCode;

  /**
   * Only the global default; it is passed on as flashMessageEnabled by MtanSettingsFactory.
   */
  @BooleanProperty(defaultValue = "false",
      description = """
          <p>If enabled, SMS messages are sent as flash SMS by default. A flash message is
          shown directly on the mobile phone display.</p>
          <p>If the per-user setting is set, it takes precedence as long as a value
          is set for a user. If it is empty or not set, this default value is used.</p>
          <p><b>Note:</b> This has to be supported by the SMS gateway. Some recipients
          might not be able to receive flash messages.</p>""", optional = true)
  private boolean useFlashMessages;

  /**
   * Raw int from the framework. Its getter builds a new VisiblePhoneNumberDigits on each call, so
   * whatever VisiblePhoneNumberDigits.of checks is checked at read time, not when the value is
   * set.
   */
  @IntegerProperty(defaultValue = 100, optional = true, minValue = 0, exampleValues = {0, 3, 100},
      description = """
          <p>Defines the number of phone number digits visible in log statements and in selection options sent to the\s"""
                    + """
                    user.</p>
                    <p>If the value is zero, all digits are masked, if it is large enough, all digits are visible.
                    Example: if set to 3, logged number looks like ********965.</p>
                    <p>The default is 100, i.e. showing all digits.</p>""")
  private int visiblePhoneNumberDigits;

  /**
   * Default country code used if a phone number does not contain a country code, e.g. "41" or "+41" normalized to "41"
   */
  public CountryCallingCode getDefaultCountryCode() {
    // removeStart strips only one case-sensitive prefix and returns null for null input. For
    // example, "+41" and "41" both give "41", "++41" gives "+41", and a null field reaches
    // CountryCallingCode.of as null.
    String normalizedDefaultCountryCode = Strings.CS.removeStart(defaultCountryCode, "+");
    return CountryCallingCode.of(normalizedDefaultCountryCode);
  }

  public VisiblePhoneNumberDigits getVisiblePhoneNumberDigits() {
    return VisiblePhoneNumberDigits.of(visiblePhoneNumberDigits);
  }

  /**
   * Static hook that receives the raw configuration instead of an instance, so it cannot read the
   * originator field. It resolves the effective value for the given environment and context
   * itself.
   */
  @ConfigurationValidator
  public static void validateOriginator(
      PluginConfiguration config,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment validationEnvironment)
      throws PropertyTypeMismatchException, PropertyConstraintViolationException {
    // effectiveStringConfigValue declares PropertyTypeMismatchException, which propagates
    // unchanged to the caller of this hook.
    String originator = StringPropertyValueReader.effectiveStringConfigValue(config, ORIGINATOR_FIELD, env, context);
    ValidationResult result = OriginatorValidator.defaultValidator().validate(originator);
    // An invalid result aborts with a constraint violation tied to the originator property, and
    // the validator's failure text is appended to the message.
    if (!result.isValid()) {
      throw new PropertyConstraintViolationException(ORIGINATOR_FIELD, config, env, context,
          "Originator has no valid format: " + result.getFailure());
    }
  }

  public MtanHandler getMtanHandler() {
    return mtanHandler;
  }

  public SmsGateway getSmsGateway() {
    return smsGateway;
  }

  public String getOriginator() {
    return originator;
  }

  public boolean isUseFlashMessages() {
    return useFlashMessages;
  }
}
