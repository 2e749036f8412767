/*
 * Holds the settings of an Adminapp event subscriber that reacts to an event by sending a
 * notification email through a configured email service. Each field is declared as a plugin
 * property, and the property annotations carry the descriptions, default values and suggested
 * values. An object is made either with the empty Lombok constructor, which leaves every field at
 * its Java default, or through the builder constructor, which also hands the subscribed-event
 * setting to the parent class. A static validator checks the configured default language against
 * the available locales. Callers read the settings through the getters, and the default language
 * is read as a Locale.
 */
package com.taldezo.iam.admin.application.configuration.event;

import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.application.configuration.event.AdminappSubscribedEventConfig;
import com.taldezo.iam.common.application.configuration.event.EventEmailRecipientConfig;
import com.taldezo.iam.common.application.configuration.language.LanguageSettingsValidator;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.core.misc.util.LanguageUtils;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.Locale;

import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Plugin(displayName = "Email Event Subscriber (Adminapp)", description = "An event subscriber that sends an email to notify a user.")
public final class AdminappEmailEventSubscriberConfig extends AdminappGeneralEventSubscriberConfig {

  /**
   * Required service that carries out the actual sending; the getter returns it as set, and this
   * class never calls it itself.
   */
  @PluginProperty(
      displayName = "Email Service",
      description = "Email service for sending emails.",
      optional = false)
  private EmailService emailService;

  /**
   * Required recipient setting, typed with the Adminapp variant nested in
   * EventEmailRecipientConfig rather than a plain address string.
   */
  @PluginProperty(
      description = "Email address to which the notification email is sent.",
      optional = false)
  private EventEmailRecipientConfig.AdminappEventEmailRecipientConfig recipientAddress;

  /**
   * Resource key for the subject template, not the subject text itself; when the property is left
   * out, the annotation names email.notification.subject as its default.
   */
  @StringProperty(
      description =
          "The resource key under which the localized template for the email subject can be found. "
              + "The following syntax can be used to include data in the template. "
              + "<ul>"
              + "<li><tt>${contextDataName}</tt> for the value of <tt>contextDataName</tt> in the context-data of the managed user.</li>"
              + "<li><tt>${event.createdAt,date,format}</tt> for the date/time at which the event "
              + "was created, where \"format\" is a date pattern like \"yyyy-MM-dd HH:mm:ss\".</li>"
              + "</ul>"
              + "Depending on the event and on the conditions in which the event originated, the following variables may also be available:"
              + " <ul>"
              + "<li><tt>event.createdAt</tt></li>"
              + "<li><tt>event.data.addedRoles</tt> (list of strings)</li>"
              + "<li><tt>event.data.airlock2FAAccountId</tt></li>"
              + "<li><tt>event.data.airlock2FADeviceId</tt></li>"
              + "<li><tt>event.data.activeAuthenticationMethod</tt></li>"
              + "<li><tt>event.data.contextDataChanged.%s.newValue</tt> (where \"%s\" is replaced by the context-data field name).</li>"
              + "<li><tt>event.data.contextDataChanged.%s.oldValue</tt> (where \"%s\" is replaced by the context-data field name).</li>"
              + "<li><tt>event.data.crontoDeviceId</tt></li>"
              + "<li><tt>event.data.fidoCredentialId</tt></li>"
              + "<li><tt>event.data.lockReason</tt></li>"
              + "<li><tt>event.data.mtanNewPhoneNumber</tt></li>"
              + "<li><tt>event.data.mtanNumberId</tt></li>"
              + "<li><tt>event.data.mtanOldPhoneNumber</tt></li>"
              + "<li><tt>event.data.newEmailAddress</tt></li>"
              + "<li><tt>event.data.newRoles</tt> (list of strings)</li>"
              + "<li><tt>event.data.oldEmailAddress</tt></li>"
              + "<li><tt>event.data.oldRoles</tt> (list of strings)</li>"
              + "<li><tt>event.data.previousAuthenticationMethod</tt></li>"
              + "<li><tt>event.data.removedRoles</tt> (list of strings)</li>"
              + "<li><tt>event.data.userId</tt></li>"
              + "<li><tt>event.id</tt></li>"
              + "<li><tt>event.metadata.requestIp</tt></li>"
              + "<li><tt>event.metadata.userAgent</tt></li>"
              + "<li><tt>event.source.adminId</tt></li>"
              + "</ul>"
              + "Variables that are not defined are replaced by an empty string. "
              + "The Airlock IAM documentation provides further information about the availability of specific variables.",
      optional = true,
      defaultValue = "email.notification.subject",
      suggestedValues = {
        "email.notification.address-changed-event.subject",
        "email.notification.airlock2fa-device-deleted-event.subject",
        "email.notification.authentication-method-changed-event.subject",
        "email.notification.cronto-device-deleted-event.subject",
        "email.notification.cronto-letter-ordered-event.subject",
        "email.notification.device-token-deleted-event.subject",
        "email.notification.email-added-event.subject",
        "email.notification.email-changed-event.subject",
        "email.notification.email-deleted-event.subject",
        "email.notification.fido-credential-deleted-event.subject",
        "email.notification.mtan-token-deleted-event.subject",
        "email.notification.mtan-token-phone-number-changed-event.subject",
        "email.notification.mtan-token-registered-event.subject",
        "email.notification.password-changed-event.subject",
        "email.notification.password-letter-ordered-event.subject",
        "email.notification.user-created-event.subject",
        "email.notification.user-deleted-event.subject",
        "email.notification.user-locked-event.subject",
        "email.notification.user-roles-changed-event.subject",
        "email.notification.user-unlocked-event.subject"
      })
  private String subjectResourceKey;

  /**
   * Resource key for the body template; it mirrors the subject property, and each suggested key
   * pairs with a subject key of the same event name that ends in .body instead of .subject.
   */
  @StringProperty(
      description =
          "The resource key under which the localized template for the email message body can be found. "
              + "The following syntax can be used to include data in the template. "
              + "<ul>"
              + "<li><tt>${contextDataName}</tt> for the value of <tt>contextDataName</tt> in the context-data of the managed user.</li>"
              + "<li><tt>${event.createdAt,date,format}</tt> for the date/time at which the event "
              + "was created, where \"format\" is a date pattern like \"yyyy-MM-dd HH:mm:ss\".</li>"
              + "</ul>"
              + "Depending on the event and on the conditions in which the event originated, the following variables may also be available:"
              + " <ul>"
              + "<li><tt>event.createdAt</tt></li>"
              + "<li><tt>event.data.addedRoles</tt> (list of strings)</li>"
              + "<li><tt>event.data.airlock2FAAccountId</tt></li>"
              + "<li><tt>event.data.airlock2FADeviceId</tt></li>"
              + "<li><tt>event.data.activeAuthenticationMethod</tt></li>"
              + "<li><tt>event.data.contextDataChanged.%s.newValue</tt> (where \"%s\" is replaced by the context-data field name).</li>"
              + "<li><tt>event.data.contextDataChanged.%s.oldValue</tt> (where \"%s\" is replaced by the context-data field name).</li>"
              + "<li><tt>event.data.crontoDeviceId</tt></li>"
              + "<li><tt>event.data.fidoCredentialId</tt></li>"
              + "<li><tt>event.data.lockReason</tt></li>"
              + "<li><tt>event.data.mtanNewPhoneNumber</tt></li>"
              + "<li><tt>event.data.mtanNumberId</tt></li>"
              + "<li><tt>event.data.mtanOldPhoneNumber</tt></li>"
              + "<li><tt>event.data.newEmailAddress</tt></li>"
              + "<li><tt>event.data.newRoles</tt> (list of strings)</li>"
              + "<li><tt>event.data.oldEmailAddress</tt></li>"
              + "<li><tt>event.data.oldRoles</tt> (list of strings)</li>"
              + "<li><tt>event.data.previousAuthenticationMethod</tt></li>"
              + "<li><tt>event.data.removedRoles</tt> (list of strings)</li>"
              + "<li><tt>event.data.userId</tt></li>"
              + "<li><tt>event.id</tt></li>"
              + "<li><tt>event.metadata.requestIp</tt></li>"
              + "<li><tt>event.metadata.userAgent</tt></li>"
              + "<li><tt>event.source.adminId</tt></li>"
              + "</ul>"
              + "Variables that are not defined are replaced by an empty string. "
              + "The Airlock IAM documentation provides further information about the availability of specific variables.",
      optional = true,
      defaultValue = "email.notification.body",
      suggestedValues = {
        "email.notification.address-changed-event.body",
        "email.notification.airlock2fa-device-deleted-event.body",
        "email.notification.authentication-method-changed-event.body",
        "email.notification.cronto-device-deleted-event.body",
        "email.notification.cronto-letter-ordered-event.body",
        "email.notification.device-token-deleted-event.body",
        "email.notification.email-added-event.body",
        "email.notification.email-changed-event.body",
        "email.notification.email-deleted-event.body",
        "email.notification.fido-credential-deleted-event.body",
        "email.notification.mtan-token-deleted-event.body",
        "email.notification.mtan-token-phone-number-changed-event.body",
        "email.notification.mtan-token-registered-event.body",
        "email.notification.password-changed-event.body",
        "email.notification.password-letter-ordered-event.body",
        "email.notification.user-created-event.body",
        "email.notification.user-deleted-event.body",
        "email.notification.user-locked-event.body",
        "email.notification.user-roles-changed-event.body",
        "email.notification.user-unlocked-event.body"
      })
  private String bodyResourceKey;

  /**
   * Chooses between HTML and plain text; a primitive boolean, so an object built without a value
   * holds false, which matches the annotation default.
   */
  @BooleanProperty(
      defaultValue = "false",
      optional = true,
      displayName = "Send As HTML",
      description =
          "If enabled, the verification email will be sent as an HTML mail. "
              + "Otherwise it will be sent as plain text.")
  private boolean sendAsHtml;

  /**
   * Names the context-data field holding the recipient's language; marked required, although its
   * value may still resolve to nothing usable, in which case the default language applies.
   */
  @PluginProperty(
      description =
          "The context data field whose value is to be used as the recipient's message language."
              + " If the provided value is blank or invalid, the default language will be used.",
      optional = false)
  private StringContextDataItemNameConfig languageContextDataName;

  /**
   * Two-letter code such as de, fr or en; it is turned into a Locale only through
   * getDefaultLocale, and the validator below checks it when the configuration is validated.
   */
  @StringProperty(
      description =
          "The default language code used when no (or no valid) information about the current language is "
              + "present. A corresponding locale must be available.",
      optional = true,
      defaultValue = "de",
      suggestedValues = {"de", "fr", "en"})
  private String defaultLanguage;

  /**
   * Equals the name of the defaultLanguage field and is passed as the property name in both calls
   * of checkDefaultLanguage; it must change together with that field's name.
   */
  private static final String DEFAULT_LANGUAGE_FIELD = "defaultLanguage";

  /**
   * Static, so it runs against the raw PluginConfiguration without an instance of this class; it
   * reads the value the configuration would actually use for defaultLanguage and lets
   * LanguageSettingsValidator reject it with a PropertyConfigurationException when no matching
   * locale exists.
   */
  @ConfigurationValidator
  static void checkDefaultLanguage(
      PluginConfiguration pc,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment validationEnvironment)
      throws PropertyConfigurationException {
    // Asks for the effective value rather than the field, so a property that is not set is checked
    // with the value that will really apply, for example the annotation default de.
    String configuredDefaultLanguage =
        StringPropertyValueReader.effectiveStringConfigValue(
            pc, DEFAULT_LANGUAGE_FIELD, env, context);
    // The property name is passed along with the value so that a failure can be tied to the
    // defaultLanguage property.
    LanguageSettingsValidator.ensureLocaleExists(
        pc, env, context, validationEnvironment, DEFAULT_LANGUAGE_FIELD, configuredDefaultLanguage);
  }

  /**
   * Converts the stored language code on each call instead of caching a Locale; for example, a
   * field holding fr is handed to LanguageUtils.getLocale each time.
   */
  public Locale getDefaultLocale() {
    return LanguageUtils.getLocale(defaultLanguage);
  }

  /**
   * Used by the Lombok builder; it assigns each argument as given, so the defaultValue strings
   * from the property annotations are not applied here, and a builder call without
   * subjectResourceKey leaves that field null.
   */
  @Builder
  public AdminappEmailEventSubscriberConfig(
      AdminappSubscribedEventConfig event,
      StringContextDataItemNameConfig languageContextDataName,
      String defaultLanguage,
      EmailService emailService,
      EventEmailRecipientConfig.AdminappEventEmailRecipientConfig recipientAddress,
      String subjectResourceKey,
      String bodyResourceKey,
      boolean sendAsHtml) {
    // Java requires the parent constructor call first; the subscribed-event setting goes to the
    // parent class and is not stored in this class.
    super(event);
    this.languageContextDataName = languageContextDataName;
    this.defaultLanguage = defaultLanguage;
    this.emailService = emailService;
    this.recipientAddress = recipientAddress;
    this.subjectResourceKey = subjectResourceKey;
    this.bodyResourceKey = bodyResourceKey;
    this.sendAsHtml = sendAsHtml;
  }

  /**
   * Returns the configured email service as stored, without checking it.
   */
  public EmailService getEmailService() {
    return emailService;
  }

  /**
   * Returns the recipient setting unchanged; nothing in this class resolves it to an address.
   */
  public EventEmailRecipientConfig.AdminappEventEmailRecipientConfig getRecipientAddress() {
    return recipientAddress;
  }

  /**
   * Returns the subject key as stored, which is null if the object was built without one.
   */
  public String getSubjectResourceKey() {
    return subjectResourceKey;
  }

  /**
   * Returns the body key as stored, with the same null case as the subject key.
   */
  public String getBodyResourceKey() {
    return bodyResourceKey;
  }

  /**
   * True selects HTML mail, and false selects plain text.
   */
  public boolean isSendAsHtml() {
    return sendAsHtml;
  }

  /**
   * There is no getter for the raw default language code; callers use getDefaultLocale for it and
   * this getter for the per-user language field.
   */
  public StringContextDataItemNameConfig getLanguageContextDataName() {
    return languageContextDataName;
  }
}
