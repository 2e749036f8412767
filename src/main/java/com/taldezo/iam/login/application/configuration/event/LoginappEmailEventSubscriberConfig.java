/*
 * Holds the settings for an event subscriber that emails a user about a subscribed event. These
 * settings are the email service that sends the message, its recipient, the resource keys of the
 * localized subject and body templates, the choice between HTML and plain text, and a value
 * provider for the message language. The event selection and the value map providers that feed
 * template variables belong to the superclass, and the builder constructor passes them up. The
 * no-argument constructor leaves every field at its Java default (null, or false for sendAsHtml),
 * so an instance created that way depends on the fields being filled afterwards. The Lombok-built
 * constructor instead sets everything at once. The class declares no setters; @Getter only adds
 * read access to the fields declared here.
 */
package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.application.configuration.event.EventEmailRecipientConfig;
import com.taldezo.iam.common.application.configuration.event.LoginappSubscribedEventConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(displayName = "Email Event Subscriber (Loginapp)",
		description = "An event subscriber that sends an email to notify a user."
)
@Getter
@NoArgsConstructor
public final class LoginappEmailEventSubscriberConfig extends LoginappGeneralEventSubscriberConfig {

	/**
	 * Marked non-optional in its property metadata, so a configuration is expected to name an
	 * email service. The constructor still copies whatever reference it receives, null included,
	 * without checking it.
	 */
	@PluginProperty(displayName = "Email Service",
			description = "Email service for sending emails.", optional = false)
	private EmailService emailService;

	/**
	 * Uses the Loginapp-specific recipient type nested in EventEmailRecipientConfig. This matches
	 * the Loginapp event type (LoginappSubscribedEventConfig) that the constructor hands to the
	 * superclass.
	 */
	@PluginProperty(description = "Email address to which the notification email is sent.", optional = false)
	private EventEmailRecipientConfig.LoginappEventEmailRecipientConfig recipientAddress;

	/**
	 * Holds a resource key, not the subject text itself; the localized template is found under
	 * this key and may contain placeholders. For example, ${event.createdAt,date,yyyy-MM-dd}
	 * renders the event's creation date in that pattern. The suggested keys follow the form
	 * email.notification.<event-name>-event.subject, one per kind of event. The declared default,
	 * email.notification.subject, is the generic key without an event name.
	 */
	@StringProperty(suggestedValues = {
			"email.notification.address-changed-event.subject",
			"email.notification.airlock2fa-device-activated-event.subject",
			"email.notification.airlock2fa-device-deleted-event.subject",
			"email.notification.airlock2fa-device-in-cooldown-used-event.subject",
			"email.notification.authentication-flow-successfully-completed-event.subject",
			"email.notification.authentication-method-changed-event.subject",
			"email.notification.cronto-device-activated-event.subject",
			"email.notification.cronto-device-deleted-event.subject",
			"email.notification.cronto-letter-ordered-event.subject",
			"email.notification.device-token-deleted-event.subject",
			"email.notification.device-token-registered-event.subject",
			"email.notification.email-added-event.subject",
			"email.notification.email-changed-event.subject",
			"email.notification.email-deleted-event.subject",
			"email.notification.fido-credential-deleted-event.subject",
			"email.notification.fido-credential-registered-event.subject",
			"email.notification.login-from-new-device-event.subject",
			"email.notification.mtan-token-deleted-event.subject",
			"email.notification.mtan-token-phone-number-changed-event.subject",
			"email.notification.mtan-token-registered-event.subject",
			"email.notification.password-changed-event.subject",
			"email.notification.password-letter-ordered-event.subject",
			"email.notification.user-created-event.subject",
			"email.notification.user-locked-event.subject",
			"email.notification.user-unlocked-event.subject",
			"email.notification.oath-otp-secret-added-event.subject",
			"email.notification.oath-otp-secret-viewed-event.subject",
			"email.notification.oauth2-user-consent-event.subject"
	},
			description = "The resource key under which the localized template for the email subject can be found. " +
			"The following syntax can be used to include data in the template. " +
			"<ul>" +
			"<li><tt>${valueMapKey}</tt> for the value of <tt>valueMapKey</tt> provided by any of the configured Value Map Providers.</li>" +
			"<li><tt>${event.createdAt,date,format}</tt> to include the date/time at which the event was created, where \"format\" is a date pattern like \"yyyy-MM-dd HH:mm:ss\".</li>" +
			"</ul>" +
			"Depending on the event and on the conditions in which the event originated, the following variables " +
			"may also be available: " +
			"<ul>" +
			"<li><tt>event.createdAt</tt></li>" +
			"<li><tt>event.data.airlock2FAAccountId</tt></li>" +
			"<li><tt>event.data.airlock2FADeviceId</tt></li>" +
			"<li><tt>event.data.activeAuthenticationMethod</tt></li>" +
			"<li><tt>event.data.authenticationMethods</tt></li>" +
			"<li><tt>event.data.browser</tt></li>" +
			"<li><tt>event.data.city</tt></li>" +
			"<li><tt>event.data.contextDataChanged.%s.newValue</tt> (where \"%s\" is replaced by the context-data field name).</li>" +
			"<li><tt>event.data.contextDataChanged.%s.oldValue</tt> (where \"%s\" is replaced by the context-data field name).</li>" +
			"<li><tt>event.data.countryCode</tt></li>" +
			"<li><tt>event.data.crontoDeviceId</tt></li>" +
			"<li><tt>event.data.device</tt></li>" +
			"<li><tt>event.data.deviceTokenId</tt></li>" +
			"<li><tt>event.data.fidoCredentialId</tt></li>" +
			"<li><tt>event.data.fidoPublicKeyCredentialId</tt></li>" +
			"<li><tt>event.data.oauth2.authorizationServerId</tt></li>" +
			"<li><tt>event.data.fidoRelyingPartyId</tt></li>" +
			"<li><tt>event.data.lockReason</tt></li>" +
			"<li><tt>event.data.mtanNewPhoneNumber</tt></li>" +
			"<li><tt>event.data.mtanNumberId</tt></li>" +
			"<li><tt>event.data.mtanOldPhoneNumber</tt></li>" +
			"<li><tt>event.data.newEmailAddress</tt></li>" +
			"<li><tt>event.data.oauth2.acceptedScopes</tt></li>" +
			"<li><tt>event.data.oauth2.alwaysGrantedScopes</tt></li>" +
			"<li><tt>event.data.oauth2.clientId</tt></li>" +
			"<li><tt>event.data.oauth2.deniedScopes</tt></li>" +
			"<li><tt>event.data.oldEmailAddress</tt></li>" +
			"<li><tt>event.data.operatingSystem</tt></li>" +
			"<li><tt>event.data.previousAuthenticationMethod</tt></li>" +
			"<li><tt>event.data.stepResult.attributes.&lt;attribute-name&gt;</tt> (where &lt;attribute-name&gt ist the name" +
			" of the additional attribute, could be nested.)</li>" +
			"<li><tt>event.data.stepResult.errorCode</tt></li>" +
			"<li><tt>event.data.stepResult.nextAction</tt></li>" +
			"<li><tt>event.data.stepResult.type</tt></li>" +
			"<li><tt>event.data.userId</tt></li>" +
			"<li><tt>event.id</tt></li>" +
			"<li><tt>event.metadata.requestIp</tt></li>" +
			"<li><tt>event.metadata.userAgent</tt></li>" +
			"<li><tt>event.source.applicationId</tt></li>" +
			"<li><tt>event.source.configurationContext</tt></li>" +
			"<li><tt>event.source.flowId</tt></li>" +
			"<li><tt>event.source.stepId</tt></li>" +
			"</ul>" +
			"Variables that are not defined are replaced by an empty string. The Airlock IAM documentation provides " +
			"further information about the availability of specific variables.",
			optional = true, defaultValue = "email.notification.subject")
	private String subjectResourceKey;

	/**
	 * Counterpart of subjectResourceKey for the message body. Its suggested keys end in .body
	 * instead of .subject, and the same placeholder syntax applies. Nothing in this class ties the
	 * subject key and the body key to the same event, so keeping the two consistent is left to the
	 * configuration.
	 */
	@StringProperty(suggestedValues = {
			"email.notification.address-changed-event.body",
			"email.notification.airlock2fa-device-activated-event.body",
			"email.notification.airlock2fa-device-deleted-event.body",
			"email.notification.airlock2fa-device-in-cooldown-used-event.body",
			"email.notification.authentication-flow-successfully-completed-event.body",
			"email.notification.authentication-method-changed-event.body",
			"email.notification.cronto-device-activated-event.body",
			"email.notification.cronto-device-deleted-event.body",
			"email.notification.cronto-letter-ordered-event.body",
			"email.notification.device-token-deleted-event.body",
			"email.notification.device-token-registered-event.body",
			"email.notification.email-added-event.body",
			"email.notification.email-changed-event.body",
			"email.notification.email-deleted-event.body",
			"email.notification.fido-credential-deleted-event.body",
			"email.notification.fido-credential-registered-event.body",
			"email.notification.login-from-new-device-event.body",
			"email.notification.mtan-token-deleted-event.body",
			"email.notification.mtan-token-phone-number-changed-event.body",
			"email.notification.mtan-token-registered-event.body",
			"email.notification.oath-otp-secret-added-event.body",
			"email.notification.oath-otp-secret-viewed-event.body",
			"email.notification.password-changed-event.body",
			"email.notification.password-letter-ordered-event.body",
			"email.notification.user-created-event.body",
			"email.notification.user-locked-event.body",
			"email.notification.user-unlocked-event.body",
			"email.notification.oath-otp-secret-added-event.body",
			"email.notification.oath-otp-secret-viewed-event.body",
			"email.notification.oauth2-user-consent-event.body"
	},
			description = "The resource key under which the localized template for the email message body can be found. " +
			"The following syntax can be used to include data in the template. " +
			"<ul>" +
			"<li><tt>${valueMapKey}</tt> for the value of <tt>valueMapKey</tt> provided by any of the configured Value Map Providers.</li>" +
			"<li><tt>${event.createdAt,date,format}</tt> to include the date/time at which the event was created, where \"format\" is a date pattern like \"yyyy-MM-dd HH:mm:ss\".</li>" +
			"</ul>" +
			"Depending on the event and on the conditions in which the event originated, the following variables " +
			"may also be available: " +
			"<ul>" +
			"<li><tt>event.createdAt</tt></li>" +
			"<li><tt>event.data.airlock2FAAccountId</tt></li>" +
			"<li><tt>event.data.airlock2FADeviceId</tt></li>" +
			"<li><tt>event.data.activeAuthenticationMethod</tt></li>" +
			"<li><tt>event.data.authenticationMethods</tt></li>" +
			"<li><tt>event.data.browser</tt></li>" +
			"<li><tt>event.data.city</tt></li>" +
			"<li><tt>event.data.contextDataChanged.%s.newValue</tt> (where \"%s\" is replaced by the context-data field name).</li>" +
			"<li><tt>event.data.contextDataChanged.%s.oldValue</tt> (where \"%s\" is replaced by the context-data field name).</li>" +
			"<li><tt>event.data.countryCode</tt></li>" +
			"<li><tt>event.data.crontoDeviceId</tt></li>" +
			"<li><tt>event.data.device</tt></li>" +
			"<li><tt>event.data.deviceTokenId</tt></li>" +
			"<li><tt>event.data.fidoCredentialId</tt></li>" +
			"<li><tt>event.data.fidoPublicKeyCredentialId</tt></li>" +
			"<li><tt>event.data.oauth2.authorizationServerId</tt></li>" +
			"<li><tt>event.data.fidoRelyingPartyId</tt></li>" +
			"<li><tt>event.data.lockReason</tt></li>" +
			"<li><tt>event.data.mtanNewPhoneNumber</tt></li>" +
			"<li><tt>event.data.mtanNumberId</tt></li>" +
			"<li><tt>event.data.mtanOldPhoneNumber</tt></li>" +
			"<li><tt>event.data.newEmailAddress</tt></li>" +
			"<li><tt>event.data.oauth2.acceptedScopes</tt></li>" +
			"<li><tt>event.data.oauth2.alwaysGrantedScopes</tt></li>" +
			"<li><tt>event.data.oauth2.clientId</tt></li>" +
			"<li><tt>event.data.oauth2.deniedScopes</tt></li>" +
			"<li><tt>event.data.oldEmailAddress</tt></li>" +
			"<li><tt>event.data.operatingSystem</tt></li>" +
			"<li><tt>event.data.previousAuthenticationMethod</tt></li>" +
			"<li><tt>event.data.stepResult.attributes.&lt;attribute-name&gt;</tt> (where &lt;attribute-name&gt ist the name" +
			" of the additional attribute, could be nested.)</li>" +
			"<li><tt>event.data.stepResult.errorCode</tt></li>" +
			"<li><tt>event.data.stepResult.nextAction</tt></li>" +
			"<li><tt>event.data.stepResult.type</tt></li>" +
			"<li><tt>event.data.userId</tt></li>" +
			"<li><tt>event.id</tt></li>" +
			"<li><tt>event.metadata.requestIp</tt></li>" +
			"<li><tt>event.metadata.userAgent</tt></li>" +
			"<li><tt>event.source.applicationId</tt></li>" +
			"<li><tt>event.source.configurationContext</tt></li>" +
			"<li><tt>event.source.flowId</tt></li>" +
			"<li><tt>event.source.stepId</tt></li>" +
			"</ul>" +
			"Variables that are not defined are replaced by an empty string. The Airlock IAM documentation provides " +
			"further information about the availability of specific variables.",
			optional = true, defaultValue = "email.notification.body")
	private String bodyResourceKey;

	/**
	 * Being a primitive boolean, this field is false whenever nothing sets it. That holds after
	 * the no-argument constructor and after a builder call that never sets sendAsHtml, and it
	 * matches the declared default.
	 */
	@BooleanProperty(displayName = "Send As HTML",
			description = "If enabled, the notification email will be sent as an HTML mail. Otherwise it will be sent as plain text.",
			optional = true, defaultValue = "false")
	private boolean sendAsHtml;

	/**
	 * Mandatory in the property metadata, and stored as a value provider configuration rather than
	 * a literal language code. The language is therefore whatever string that provider yields, and
	 * it selects which localized subject and body templates apply.
	 */
	@PluginProperty(description = "A String Value Provider which provides the language of the message. It is " +
			"recommended to use a context data field and not the display language, as latter could be misused by an " +
			"attacker to confuse the victim with an unknown language.", optional = false)
	private StringValueProviderConfig language;

	@Builder
	LoginappEmailEventSubscriberConfig(LoginappSubscribedEventConfig event,
			@Singular List<ValueMapProviderConfig> valueMapProviders, EmailService emailService,
			EventEmailRecipientConfig.LoginappEventEmailRecipientConfig recipientAddress, String subjectResourceKey,
			String bodyResourceKey, boolean sendAsHtml, StringValueProviderConfig language) {
		// Java requires the superclass constructor to run first, so the superclass receives the
		// event selection and the provider list before any of this class's fields are assigned.
		super(event, valueMapProviders);
		// Every assignment from here on stores the argument exactly as passed, with no validation
		// or defaulting.
		this.emailService = emailService;
		this.recipientAddress = recipientAddress;
		// The annotation defaults are not applied here. A builder call that omits
		// subjectResourceKey or bodyResourceKey therefore stores null, not
		// email.notification.subject or email.notification.body.
		this.subjectResourceKey = subjectResourceKey;
		this.bodyResourceKey = bodyResourceKey;
		// A builder call that omits sendAsHtml passes false here, because that is the builder's
		// default for a primitive boolean.
		this.sendAsHtml = sendAsHtml;
		// The language provider is stored as given and is not resolved at construction time.
		this.language = language;
	}
}
