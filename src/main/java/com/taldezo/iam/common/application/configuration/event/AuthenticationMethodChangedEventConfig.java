package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Event config for an event, that is published when the authentication method of a user changes.<br>
 * <br>
 * This event is <em>not</em> published in the following cases:
 * <ul>
 * <li>The authentication method is edited via context data - use a "Context Data Changed" event instead</li>
 * <li>The user is newly created</li>
 * <li>The user is imported, e.g. via a service container task or from external persistency (AD/LDAP)</li>
 * </ul>
 */
@Plugin(
        description = "Event that is published when the authentication method of a user changes." +
                "\n<p>This event is <em>not</em> published in the following cases:" +
                "\n<ul>" +
                "\n<li>The authentication method is edited via context data - use a \"Context Data Changed\" event instead</li>" +
                "\n<li>The user is newly created</li>" +
                "\n<li>The user is imported, e.g. via a service container task or from external persistency (AD/LDAP)</li>" +
                "\n</ul>" +
                "\n</p>",
        displayName = "Authentication Method Changed")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
public final class AuthenticationMethodChangedEventConfig implements LoginappUserSubscribedEventConfig,
        AdminappUserSubscribedEventConfig {

    /**
     * Both flags are primitive booleans. The forced no-args constructor and a builder that never
     * sets them leave them false, which matches the declared default. With this flag left false,
     * the event is still handled when the user had no active previous method.
     */
    @BooleanProperty(description = "If enabled, the event will not be handled when the user did not have an active previous " +
            "authentication method.", optional = true, defaultValue = "false")
    private boolean ignoreEmptyPreviousMethod;

    /**
     * This flag is independent of ignoreEmptyPreviousMethod. If both are enabled, only changes
     * from one present method to another present method are handled.
     */
    @BooleanProperty(description = "If enabled, the event will not be handled when the active authentication method has been" +
            " removed.", optional = true, defaultValue = "false")
    private boolean ignoreEmptyActiveMethod;
}
