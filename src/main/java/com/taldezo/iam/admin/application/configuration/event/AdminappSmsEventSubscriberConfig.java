/*
 * Configuration plugin for a subscriber that sends an SMS when a chosen Adminapp event occurs,
 * built either through the no-argument constructor or through the Lombok builder. It bundles the
 * SMS sending settings, the providers of recipient phone numbers, the resource key of the message
 * template, and the context-data field and fallback code that select the message language. The
 * static validator checks at configuration time that a locale exists for the default language
 * code, and getDefaultLocale turns the same code into a Locale at run time.
 */
package com.taldezo.iam.admin.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.AdminappSubscribedEventConfig;
import com.taldezo.iam.common.application.configuration.language.LanguageSettingsValidator;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.common.application.configuration.sms.PhoneNumbersProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.core.misc.util.LanguageUtils;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Locale;

/**
 * An SMS notification event subscriber, to be used with the "adminapp" source of events.
 */
@Plugin(displayName = "SMS Event Subscriber (Adminapp)", description = "An event subscriber that sends an SMS to notify a user.")
@NoArgsConstructor(force = true)
public final class AdminappSmsEventSubscriberConfig extends AdminappGeneralEventSubscriberConfig {

	/**
	 * Sending settings for the SMS channel; declared non-optional, so a configuration must supply
	 * them.
	 */
	@Getter
	@PluginProperty(displayName = "SMS settings", description = "Settings to send a SMS to the notified user.", optional = false)
	private BasicMtanSettings smsSettings;

	@Getter
	@PluginListProperty(description = "Provides the phone numbers to which the notification will be sent.", optional = false)
	private List<PhoneNumbersProviderConfig> phoneNumberProviders;

	/**
	 * Holds a resource key, not the template text: the localized template is looked up under this
	 * key, with sms.notification.message as the declared default. Placeholders such as
	 * ${event.data.userId} are filled from event data or from the user's context data, and
	 * undefined ones become empty strings.
	 */
	@Getter
	@StringProperty(description = "The resource key under which the localized template for the sms message can be found. "
			+ "The following syntax can be used to include data in the template. "
			+ "<ul>"
			+ "<li><tt>${contextDataName}</tt> for the value of <tt>contextDataName</tt> in the context-data of the managed user.</li>"
			+ "<li><tt>${event.createdAt,date,format}</tt> for the date/time at which the event was created, where \"format\" "
			+ "is a date pattern like \"yyyy-MM-dd HH:mm:ss\".</li>"
			+ "</ul>"
			+ "Depending on the event and on the conditions in which the event originated, the following variables may also be available: "
			+ "<ul>"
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
			+ "The Airlock IAM documentation provides further information about the availability of specific variables.", optional = true, defaultValue = "sms.notification.message")
	private String messageResourceKey;

	/**
	 * Names the context-data field that holds the recipient's language code; a blank or invalid
	 * value there makes the default language apply instead.
	 */
	@Getter
	@PluginProperty(description ="The context data field whose value is to be used as the recipient's message language. "
			+ "If the provided value is blank or invalid, the default language will be used.", optional = false)
	private StringContextDataItemNameConfig languageContextDataName;

	/**
	 * Fallback language code, declared default de, whose locale is checked by
	 * checkDefaultLanguage; it has no getter, so callers reach it only as a Locale through
	 * getDefaultLocale.
	 */
	@StringProperty(optional = true, description = "The default language code used when no (or no valid) information about the current language is present. "
			+ "A corresponding locale must be available.", defaultValue = "de", suggestedValues = {"de", "fr", "en"})
	private String defaultLanguage;


	/**
	 * Must equal the name of the defaultLanguage field, because the validator reads the configured
	 * value by this property name; renaming the field alone would make the lookup miss it.
	 */
	private static final String DEFAULT_LANGUAGE_FIELD = "defaultLanguage";

	/**
	 * Static check that works on the raw plugin configuration rather than on an instance of this
	 * class, so it reads the property value itself.
	 */
	@ConfigurationValidator
	static void checkDefaultLanguage(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
			throws PropertyConfigurationException {
		// Reads the defaultLanguage value from the plugin configuration for the given environment
		// and context.
		String configuredDefaultLanguage = StringPropertyValueReader.effectiveStringConfigValue(pc, DEFAULT_LANGUAGE_FIELD, env, context);
		// Passes the property name along with the value so that a missing locale, reported as
		// PropertyConfigurationException, can be tied to the defaultLanguage property.
		LanguageSettingsValidator.ensureLocaleExists(pc, env, context, validationEnvironment, DEFAULT_LANGUAGE_FIELD, configuredDefaultLanguage);
	}

	/**
	 * Constructor for the SMS event.
	 *
	 * @param event The event that shall be configured.
	 */
	@Builder
	public AdminappSmsEventSubscriberConfig(AdminappSubscribedEventConfig event, StringContextDataItemNameConfig languageContextDataName,
			String defaultLanguage, BasicMtanSettings smsSettings, @Singular List<PhoneNumbersProviderConfig> phoneNumberProviders, String messageResourceKey) {
		// The subscribed event is held by the superclass; the other values are stored as given,
		// with no validation or defaulting here, so a builder that omits a value leaves that field
		// null.
		super(event);
		this.languageContextDataName = languageContextDataName;
		this.defaultLanguage = defaultLanguage;
		this.smsSettings = smsSettings;
		this.phoneNumberProviders = phoneNumberProviders;
		this.messageResourceKey = messageResourceKey;
	}

	/**
	 * @return The default locale for this configuration.
	 */
	public Locale getDefaultLocale() {
		// Converts the stored code on every call instead of caching it; if defaultLanguage was
		// never set, as with a builder that omits it, LanguageUtils.getLocale receives null.
		return LanguageUtils.getLocale(defaultLanguage);
	}
}
