/*
 * Declares a plugin configuration that attaches user-specific idle and life timeouts to one named
 * role, according to the property descriptions: a context data field holds an identifier, a list
 * of rule configs maps identifiers to timeouts, and two defaults apply when nothing matches.
 * Lombok generates the builder, both constructors and the getters. The static validator works on
 * the raw plugin configuration rather than on an instance, and rejects a default life-time that is
 * shorter than the default idle timeout.
 */
package com.taldezo.iam.login.app.misc.configuration;

import com.taldezo.iam.login.application.configuration.targetapp.RoleTimeoutRuleConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * <p>
 * Definition of user-specific expiration timeouts.
 *
 */
@Plugin(
        description = "Defines user-specific idle-timeout and role life-time for a role.")
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
@Getter
public class UserSpecificRoleTimeoutDefinition {

    @StringProperty(description = "The name of the role to enhance with timeouts.",
            optional = false,
            exampleValues = "admin")
    private String role;

    @StringProperty(description = "The context data field holding a user-specific timeout identifier to be matched against the Role-Timeout Rules.",
            optional = false,
            exampleValues = "adminTimeouts")
    private String contextDataProperty;

    @PluginListProperty(description = "Mapping between timeout identifiers in the context data "
            + "field and the resulting timeouts to add to the role.",
            optional = true,
            displayName = "Role-Timeout Rules",
            minElements = 1)
    @Singular
    private List<RoleTimeoutRuleConfig> roleTimeoutRules;

    /**
     * This key is identical to the field name below, so the validator reads this same property
     * from the raw configuration.
     */
    private static final String DEFAULT_IDLE_TIMEOUT_FIELD = "defaultIdleTimeout";
    /**
     * A primitive int with optional = false, so every built instance carries an idle timeout.
     */
    @IntegerProperty(description = "Default idle timeout in seconds. This value "
            + "is taken, when the string in the context data doesn't match any of the identifiers "
            + "in the Role-Timeout Rules.",
            exampleValues = { 60, 300, 1800},
            optional = false)
    private int defaultIdleTimeout;

    private static final String DEFAULT_LIFE_TIME_FIELD = "defaultLifeTime";
    /**
     * A boxed Integer, so an unset value stays null; the description says null means no life
     * timeout is added.
     */
    @IntegerProperty(description = "Default role life-time in seconds. This value is taken, "
            + "when the string in the context data doesn't match any of the identifiers in the Role-Timeout Rules. If "
            + "this value is not set, no life timeout is added to the role.",
            exampleValues = { 600, 1800, 7200},
            optional = true)
    private Integer defaultLifeTime;

    /**
     * Both defaults must be present for a comparison, so the method returns quietly when either is
     * null. Example: idle 300 and life 200 throws on defaultLifeTime, while idle 300 and life 300
     * passes because equal values are allowed.
     */
    @ConfigurationValidator
    public static void checkProperties(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        Integer defaultIdleTimeout = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, DEFAULT_IDLE_TIMEOUT_FIELD, env, context);
        if (defaultIdleTimeout == null) {
            return;
        }
        // Despite its name, this variable holds the effective defaultLifeTime value.
        Integer lifeIdleTimeout = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, DEFAULT_LIFE_TIME_FIELD, env, context);
        if (lifeIdleTimeout == null) {
            return;
        }
        if (lifeIdleTimeout < defaultIdleTimeout) {
            throw new PropertyConstraintViolationException(DEFAULT_LIFE_TIME_FIELD, config, env, context,
                    "The life timeout should be equal or greater than the idle timeout.");
        }
    }
}
