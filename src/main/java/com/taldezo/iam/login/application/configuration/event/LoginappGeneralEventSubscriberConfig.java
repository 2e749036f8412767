/*
 * Holds the settings shared by subscribers that react to one chosen Loginapp event: which event to
 * listen for, and an ordered list of value map providers whose values feed the templates. The
 * class is abstract, so a concrete subscriber configuration extends it and passes both values up
 * through the two-argument constructor. The Lombok no-argument constructor leaves both fields
 * null; they are declared as annotated plugin properties instead. The getters return the stored
 * references as they are, and the shared template help text is kept here as a protected constant
 * so subclasses can reuse it.
 */
package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappSubscribedEventConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.login.api.application.configuration.event.LoginappDomainEventSubscriberConfig;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.annotations.VisibleForTesting;

import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Configuration for a Domain Event subscriber that listens for Loginapp events.
 */
@NoArgsConstructor
public abstract class LoginappGeneralEventSubscriberConfig implements LoginappDomainEventSubscriberConfig {

    /**
     * Help text made of HTML fragments (ul, li and tt tags, with &lt; and &gt; escaped) listing
     * the template variables an event may carry. It is protected and static so subclasses can use
     * it in their property descriptions, and it is exposed to tests. The remote subscriber's body
     * template description holds its own inline copy of this list, so a change to the variables
     * has to be made in both places by hand.
     */
    @VisibleForTesting
    protected static final String TEMPLATE_DESCRIPTION =
            "The following syntax can be used to include data in the template. <ul>" +
            "<li><tt>${valueMapKey}</tt> for the value of <tt>valueMapKey</tt> provided by any of the configured " +
            "Value Map Providers.</li>" +
            "<li><tt>${event.createdAt,date,format}</tt> to include the date/time at which the event was created, " +
            "where \"format\" is a date pattern like \"yyyy-MM-dd HH:mm:ss\".</li>" +
            "</ul>" +
            "Depending on the event and on the conditions in which the event originated, " +
            "the following variables may also be available: " +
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
            "<li><tt>event.data.stepResult.attributes.&lt;attribute-name&gt;</tt> (where &lt;attribute-name&gt " +
            "ist the name of the additional attribute, could be nested.)</li>" +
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
            "Variables that are not defined are replaced by an empty string. " +
            "The Airlock IAM documentation provides further information about the availability of specific variables.";

    /**
     * Optional and without a default, so the field is null when nothing sets it. It is only
     * non-null on the no-argument path if it is assigned later. Order matters: providers are
     * applied in list order, so for a duplicate key the value from the later provider wins.
     */
    @PluginListProperty(
            description = "Mappings that are used to replace the variables in the localized templates for the " +
                          "notification's content. The value map providers are called in the configured order and " +
                          "their values are added to a map. Later added values will overwrite earlier ones if they " +
                          "have the same key.",
            optional = true
    )
    private List<ValueMapProviderConfig> valueMapProviders;

    /**
     * Marked as required, but nothing in this class enforces that: it stays null after the
     * no-argument constructor until it is assigned.
     */
    @PluginProperty(
            description = "The general Loginapp event about which the subscriber should be notified.",
            optional = false
    )
    private LoginappSubscribedEventConfig event;


    /**
     * Stores both arguments without null checks or copying, so the caller's list instance becomes
     * the one held here. Subclasses call this first from their own constructors.
     */
    public LoginappGeneralEventSubscriberConfig(LoginappSubscribedEventConfig event, List<ValueMapProviderConfig> valueMapProviders) {
        this.event = event;
        this.valueMapProviders = valueMapProviders;
    }


    /**
     * Returns the configured event reference directly; this is null if it was never set.
     */
    public LoginappSubscribedEventConfig getEvent() {
        return event;
    }

    /**
     * Returns the held list itself, not a copy. It may be null when constructed without arguments
     * and never assigned, so callers must handle that case.
     */
    public List<ValueMapProviderConfig> getValueMapProviders() {
        return valueMapProviders;
    }

}
