/*
 * Plugin configuration for a Loginapp event subscriber that notifies a user by SMS. The event and
 * the value map providers are passed up to the general subscriber configuration. This class adds
 * the SMS delivery settings, the phone number providers, the message template key and the language
 * provider. Lombok generates the getters and a no-argument constructor, and the annotated
 * constructor is turned into a builder. Instances can therefore come either from the plugin
 * framework or from `LoginappSmsEventSubscriberConfig.builder()` chains.
 */
package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.application.configuration.event.LoginappSubscribedEventConfig;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.common.application.configuration.sms.PhoneNumbersProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Configuration that maps the generic properties of an event, like event type and flows, and
 * properties that are specific to sms event subscribers, like recipient's phone numbers or
 * message ids.
 */
@SuppressWarnings({"checkstyle:MagicNumber", "checkstyle:FinalClass", "checkstyle:DesignForExtension"})
@Plugin(displayName = "SMS Event Subscriber (Loginapp)",
        description = "An event subscriber that sends an SMS to notify a user.")
@Getter
@NoArgsConstructor
public final class LoginappSmsEventSubscriberConfig extends LoginappGeneralEventSubscriberConfig {

    // Delivery settings for the SMS, reusing the mTAN settings type. The property is declared
    // non-optional, so a plugin configuration is expected to supply it.
    @PluginProperty(displayName = "SMS Settings",
            description = "Settings to send a SMS to the notified user.",
            optional = false)
    private BasicMtanSettings smsSettings;

    // Sources of the destination numbers. Several providers can be combined, and the notification
    // is meant for the numbers they yield. Through the builder, `@Singular` adds one provider per
    // call, and Lombok builds the list, which is empty rather than null when none were added. The
    // no-argument constructor leaves the field null until the framework sets it.
    @PluginListProperty(description = "Provides the phone numbers to which the notification will be sent.",
            optional = false)
    private List<PhoneNumbersProviderConfig> phoneNumberProviders;

    // Key of the localized template, resolved per message language. Placeholders like
    // `${valueMapKey}` are filled from the configured value map providers or from event data, and
    // any undefined variable becomes an empty string. The annotation default
    // `sms.notification.message` is declared for the plugin framework. The constructor stores its
    // argument unchanged and never substitutes that default itself, so a builder call without this
    // key leaves the field null.
    @StringProperty(
            description = "The resource key under which the localized template for the sms message can be found. "
                    + "The following syntax can be used to include data in the template. "
                    + "<ul>"
                    + "<li><tt>${valueMapKey}</tt> for the value of <tt>valueMapKey</tt> provided by any of the "
                    + "configured Value Map Providers.</li>"
                    + "<li><tt>${event.createdAt,date,format}</tt> to include the date/time at which the event "
                    + "was created, where \"format\" is a date pattern like \"yyyy-MM-dd HH:mm:ss\".</li>"
                    + "</ul>"
                    + "Depending on the event and on the conditions in which the event originated, the following "
                    + "variables may also be available: "
                    + "<ul>"
                    + "<li><tt>event.createdAt</tt></li>"
                    + "<li><tt>event.data.airlock2FAAccountId</tt></li>"
                    + "<li><tt>event.data.airlock2FADeviceId</tt></li>"
                    + "<li><tt>event.data.activeAuthenticationMethod</tt></li>"
                    + "<li><tt>event.data.authenticationMethods</tt></li>"
                    + "<li><tt>event.data.browser</tt></li>"
                    + "<li><tt>event.data.city</tt></li>"
                    + "<li><tt>event.data.contextDataChanged.%s.newValue</tt> (where \"%s\" is replaced by the "
                    + "context-data field name).</li>"
                    + "<li><tt>event.data.contextDataChanged.%s.oldValue</tt> (where \"%s\" is replaced by the "
                    + "context-data field name).</li>"
                    + "<li><tt>event.data.countryCode</tt></li>"
                    + "<li><tt>event.data.crontoDeviceId</tt></li>"
                    + "<li><tt>event.data.device</tt></li>"
                    + "<li><tt>event.data.deviceTokenId</tt></li>"
                    + "<li><tt>event.data.fidoCredentialId</tt></li>"
                    + "<li><tt>event.data.fidoPublicKeyCredentialId</tt></li>"
                    + "<li><tt>event.data.oauth2.authorizationServerId</tt></li>"
                    + "<li><tt>event.data.fidoRelyingPartyId</tt></li>"
                    + "<li><tt>event.data.lockReason</tt></li>"
                    + "<li><tt>event.data.mtanNewPhoneNumber</tt></li>"
                    + "<li><tt>event.data.mtanNumberId</tt></li>"
                    + "<li><tt>event.data.mtanOldPhoneNumber</tt></li>"
                    + "<li><tt>event.data.newEmailAddress</tt></li>"
                    + "<li><tt>event.data.oauth2.acceptedScopes</tt></li>"
                    + "<li><tt>event.data.oauth2.alwaysGrantedScopes</tt></li>"
                    + "<li><tt>event.data.oauth2.clientId</tt></li>"
                    + "<li><tt>event.data.oauth2.deniedScopes</tt></li>"
                    + "<li><tt>event.data.oldEmailAddress</tt></li>"
                    + "<li><tt>event.data.operatingSystem</tt></li>"
                    + "<li><tt>event.data.previousAuthenticationMethod</tt></li>"
                    + "<li><tt>event.data.stepResult.attributes.&lt;attribute-name&gt;</tt> (where "
                    + "&lt;attribute-name&gt ist the name of the additional attribute, could be nested.)</li>"
                    + "<li><tt>event.data.stepResult.errorCode</tt></li>"
                    + "<li><tt>event.data.stepResult.nextAction</tt></li>"
                    + "<li><tt>event.data.stepResult.type</tt></li>"
                    + "<li><tt>event.data.userId</tt></li>"
                    + "<li><tt>event.id</tt></li>"
                    + "<li><tt>event.metadata.requestIp</tt></li>"
                    + "<li><tt>event.metadata.userAgent</tt></li>"
                    + "<li><tt>event.source.applicationId</tt></li>"
                    + "<li><tt>event.source.configurationContext</tt></li>"
                    + "<li><tt>event.source.flowId</tt></li>"
                    + "<li><tt>event.source.stepId</tt></li>"
                    + "</ul>"
                    + "Variables that are not defined are replaced by an empty string. "
                    + "The Airlock IAM documentation provides further information about the availability of specific "
                    + "variables.",
            optional = true,
            defaultValue = "sms.notification.message")
    private String messageResourceKey;

    // Supplies the language used to pick the localized template. The description advises a context
    // data field over the display language, because a display language taken from the request
    // could be chosen by someone other than the user. The property is declared non-optional.
    @PluginProperty(description = "A String Value Provider which provides the language of the message. "
            + "It is recommended to use a context data field and not the display language, "
            + "as latter could be misused by an attacker to confuse the victim with an unknown language.",
            optional = false)
    private StringValueProviderConfig language;

    /**
     * Constructor.
     *
     * @param event                  The event.
     * @param valueMapProviders      The list of value map provider configurations.
     * @param smsSettings            SMS settings
     * @param phoneNumberProviders   The list of phone number provider configurations.
     * @param messageResourceKey     The resource bundle key of the message template.
     * @param language               The User's Language String Value Provider
     */
    @Builder
    public LoginappSmsEventSubscriberConfig(LoginappSubscribedEventConfig event,
                                            List<ValueMapProviderConfig> valueMapProviders,
                                            BasicMtanSettings smsSettings,
                                            @Singular List<PhoneNumbersProviderConfig> phoneNumberProviders,
                                            String messageResourceKey,
                                            StringValueProviderConfig language) {
        // The event and the value map providers are held by the superclass rather than by fields
        // here. The call must come first, as Java requires before any field assignment.
        super(event, valueMapProviders);
        // Stored by reference, with no copy or validation, so a null argument produces a config
        // without SMS settings.
        this.smsSettings = smsSettings;
        // The list is kept as given. Through the builder it is the list Lombok assembled from the
        // single-element adds.
        this.phoneNumberProviders = phoneNumberProviders;
        // May be null when built without a key, since no fallback to the annotation default
        // happens here.
        this.messageResourceKey = messageResourceKey;
        // The language provider is kept as given and is not evaluated here.
        this.language = language;
    }
}
