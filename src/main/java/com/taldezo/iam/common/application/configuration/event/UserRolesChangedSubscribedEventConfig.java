/*
 * Configures a subscription to the user-roles-changed event, offered only through the Adminapp
 * interface. It is filtered by a role regex and by two switches that choose whether added roles,
 * removed roles or both count. The framework fills the three fields from their annotated
 * properties. The static validator reads the effective values of both switches and rejects a
 * configuration in which both are off.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Event that is published when user roles are changed in the Adminapp." +
                "<p>The event data contains the string lists <tt>event.data.oldRoles</tt> and <tt>event.data.newRoles</tt> (all the user's roles after the change), " +
                "as well as (for convenience) <tt>event.data.addedRoles</tt> and <tt>event.data.removedRoles</tt>.</p>",
        displayName = "User Roles Changed"
)
@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
public final class UserRolesChangedSubscribedEventConfig implements AdminappUserSubscribedEventConfig {
    /**
     * With the default ".*", every changed role matches, so under the default settings any role
     * that is added or removed qualifies.
     */
    @RegexProperty(
            description = "A pattern for matching the changed roles. The event is only handled if at least one of the changed roles (added or removed) matches the pattern.",
            optional = true,
            defaultValue = ".*",
            exampleValues = {".*", ".*-admin", "employee"}
    )
    private Pattern rolePattern;

    /**
     * A primitive boolean with a declared default of "true", so both switches are on unless they
     * are configured otherwise.
     */
    @BooleanProperty(
            description = "If enabled, events that involve at least one added role (matching the pattern above) will be handled.",
            optional = true,
            defaultValue = "true"
    )
    private boolean handleAddedRoles;

    /**
     * Must equal the field name. The validator uses it to read the effective value and to name
     * this field in the error.
     */
    private static final String HANDLE_ADDED_ROLES_FIELD = "handleAddedRoles";

    @BooleanProperty(
            description = "If enabled, events that involve at least one removed role (matching the pattern above) will be handled.",
            optional = true,
            defaultValue = "true"
    )
    private boolean handleRemovedRoles;

    private static final String HANDLE_REMOVED_ROLES_FIELD = "handleRemovedRoles";

    /**
     * Works on the stored configuration data rather than on an instance, so the switch values come
     * from the reader utility and not from the fields.
     */
    @ConfigurationValidator
    public static void validateFilter(PluginConfiguration config,
                                      ConfigurationEnvironment env,
                                      ConfigurationContext context,
                                      Environment valenv)
            throws ConfigurationException {

        // Each switch is resolved for the given environment and context, so the check sees the
        // values that apply there.
        boolean added = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, HANDLE_ADDED_ROLES_FIELD, env, context);
        boolean removed = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, HANDLE_REMOVED_ROLES_FIELD, env, context);

        // Example: added=false and removed=false throws, while any combination with at least one
        // true passes. Both field names are passed so the error is attached to each switch.
        if (!added && !removed) {
            throw new PropertyConfigurationException(config, env, context, "At least one of \"Handle Added Roles\" or \"Handle Removed Roles\" must be enabled.",
                    HANDLE_ADDED_ROLES_FIELD, HANDLE_REMOVED_ROLES_FIELD);
        }
    }
}
