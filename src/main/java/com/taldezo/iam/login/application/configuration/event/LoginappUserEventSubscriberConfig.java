package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.login.api.application.configuration.event.LoginappDomainEventSubscriberConfig;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Configuration properties that are associated to a user-related event and that are used in
 * specific cases for some product-specific subscriber types. Can be used to differentiate
 * subscribers for AuthApp and Loginapp.
 */
@SuppressWarnings({"checkstyle:MagicNumber", "checkstyle:FinalClass", "checkstyle:DesignForExtension"})
@Getter
@AllArgsConstructor
@NoArgsConstructor
public abstract class LoginappUserEventSubscriberConfig implements LoginappDomainEventSubscriberConfig {

    // The field is typed to user events, so subclasses can only subscribe to user-related events.
    // The generated all-arguments constructor takes this event as its only parameter.
    @PluginProperty(description = "The user event about which the subscriber should be notified.", optional = false)
    private LoginappUserSubscribedEventConfig event;

}
