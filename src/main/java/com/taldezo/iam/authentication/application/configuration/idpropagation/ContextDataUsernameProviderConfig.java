/*
 * Holds the settings for a username provider plugin that reads the username from a named context
 * data field. Lombok generates getters, a builder and both constructors, and the plugin
 * annotations describe each property for configuration.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Configuration for the Context Data Username Provider.
 */
@Plugin(
    displayName = "Context Data Username Provider",
    description = "Provides a username from a context data field."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContextDataUsernameProviderConfig implements UsernameProviderConfig {

    /**
     * Marked as required, but nothing here checks it, so an instance built without it holds null.
     * The example values show that it names a field key, not a username.
     */
    @StringProperty(
        description = "Name of the context data property from which the username is taken.",
        optional = false,
        exampleValues = {"email", "applA-name"}
    )
    private String propertyName;

    /**
     * The "false" default exists only as annotation metadata. The builder and the no-args
     * constructor also leave this primitive false, so both paths agree with it.
     */
    @BooleanProperty(
        description = "If enabled, it is mandatory that the context data field be non-empty, otherwise an exception is thrown " +
            "at identity propagation time. If disabled and the context data field is empty, then no username is supplied and " +
            "subsequent username providers are asked to supply a name (or the authenticated user ID is used if no provider " +
            "supplies a username).",
        defaultValue = "false",
        optional = true
    )
    private boolean mandatory;

}
