/*
 * Holds one configured rule that pairs a timeout identifier with the idle timeout and optional
 * lifetime to give a role. Lombok generates the builder and both constructors, and the getters
 * expose the stored values. The plugin framework finds the static validator through its
 * annotation. The validator reads the effective values of both timeout properties by name and
 * rejects a lifetime shorter than the idle timeout. It skips the check when either value is
 * missing or the lifetime is 0.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Defines the idle timeout and lifetime of a role for a given timeout identifier.
 */
@Plugin(description = "Defines the resulting idle timeout and lifetime of a role for a given timeout identifier.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoleTimeoutRuleConfig {

    /**
     * This property is required and is compared exactly as stored, so "admin" and "Admin" are
     * different identifiers.
     */
    @StringProperty(
            description =
            "Identifier of this rule as stored in the context data. " +
                    "If the identifier matches the one of the user, the configured timeout(s) are added to the role. " +
                    "This value is case-sensitive.",
            optional = false,
            exampleValues = {"LONG", "admin", "office-zurich"})
    private String timeoutIdentifier;

    /**
     * This is a primitive int because the property is mandatory, so it is never null. Setting
     * minValue to 0 rejects negative values at property level, before checkProperties runs.
     */
    @IntegerProperty(
            description =
                    "Idle timeout in seconds." +
                    " If set to 0, the default Airlock Gateway idle timeout is applied.",
            exampleValues = {60, 300, 1800},
            displayName = "Idle Timeout [s]",
            minValue = 0,
            optional = false
    )
    private int idleTimeout;
    /**
     * This must equal the field name, because the validator looks up the property value by this
     * string. Renaming the field without updating this constant would break that lookup.
     */
    private static final String IDLE_TIMEOUT_FIELD = "idleTimeout";

    /**
     * This is a boxed Integer, unlike idleTimeout, so an unset optional lifetime stays null.
     */
    @IntegerProperty(
            description =
                    "Role lifetime in seconds." +
                    " If set to 0 or not defined, the default Airlock Gateway lifetime is applied.",
            exampleValues = {600, 1800, 7200},
            displayName = "Lifetime [s]",
            minValue = 0,
            optional = true)
    private Integer lifeTime;
    private static final String LIFE_TIME_FIELD = "lifeTime";

    /**
     * Example: with idleTimeout 300 and lifeTime 200, the method throws. With lifeTime 300 or 0,
     * or with lifeTime unset, it returns normally. Equal values are accepted.
     */
    @ConfigurationValidator
    public static void checkProperties(PluginConfiguration config, ConfigurationEnvironment env,
                                       ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

        // This reads the value that applies in the given environment and context, not the field.
        // It can be null when nothing is defined.
        Integer defaultIdleTimeout = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, IDLE_TIMEOUT_FIELD, env, context);
        if (defaultIdleTimeout == null) {
            // if the timeout is undefined, there is nothing to compare
            return;
        }

        Integer lifeIdleTimeout = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, LIFE_TIME_FIELD, env, context);
        // Both the null check and the 0 check are needed. A 0 lifetime would otherwise compare
        // below any positive idle timeout and be rejected.
        if (lifeIdleTimeout == null || lifeIdleTimeout == 0) {
            // an undefined lifetime or 0 means the gateway default, so there is nothing to compare
            return;
        }

        // lifeTime < idleTimeout?
        if (lifeIdleTimeout < defaultIdleTimeout) {
            // The violation is reported against the lifetime property, so the error points at that
            // field.
            throw new PropertyConstraintViolationException(LIFE_TIME_FIELD, config, env, context,
                    "The Role Life Time should be equal or greater than the Idle Timeout.");
        }
    }


    public String getTimeoutIdentifier() {
        return timeoutIdentifier;
    }


    public int getIdleTimeout() {
        return idleTimeout;
    }


    /**
     * This returns null when no lifetime was configured, so callers must handle the missing value.
     */
    public Integer getLifetime() {
        return lifeTime;
    }
}
