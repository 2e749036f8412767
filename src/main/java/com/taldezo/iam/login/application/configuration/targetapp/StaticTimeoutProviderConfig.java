/*
 * Supplies fixed idle-timeout and lifetime values as a timeout provider configuration. Both
 * properties are optional, but each is declared mandatoryUnless the other, so at least one must be
 * set. The static validator runs through its annotation after both effective values have been
 * read. It compares them only when both are present and non-zero. The getters return the boxed
 * values, which may be null.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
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

@Plugin(description = "<p>Static timeouts, which are always applied." +
            " Use 0 to apply the default Airlock Gateway idle timeout or lifetime.</p>" +
            "<p><ul>" +
            "<li>If both values are set, \"Idle Timeout\" has to be smaller or equal to \"Lifetime\".</li>" +
            "<li>Either \"Idle Timeout\" or \"Lifetime\" has to be set." +
            " If only one is set, the other value is implicitly treated as 0 and the default Airlock Gateway timeout is used." +
            "</li>" +
            "</ul></p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StaticTimeoutProviderConfig implements TimeoutProviderConfig {

    /**
     * mandatoryUnless refers to LIFETIME_FIELD, a compile-time constant declared below. The
     * annotation can use it because it is a static final String.
     */
    @IntegerProperty(
            description = "Idle timeout in seconds. " +
                    "The Airlock Gateway default idle timeout is used when the value is not set or set to 0." +
                    " Either \"Idle Timeout\" or \"Lifetime\" has to be set. " +
                    "If only one is set, the other value is implicitly treated as 0 " +
                    "and the default Airlock Gateway timeout is used.",
            exampleValues = {60, 300, 1800},
            optional = true,
            displayName = "Idle Timeout [s]",
            mandatoryUnless = LIFETIME_FIELD,
            minValue = 0
    )
    private Integer idleTimeout;
    /**
     * This string is both the validator's lookup key and the mandatoryUnless target of the
     * lifetime property, so it must match the field name.
     */
    private static final String IDLE_TIMEOUT_FIELD = "idleTimeout";
    /**
     * This is the label without the "[s]" unit suffix used in displayName.
     */
    public static final String IDLE_TIMEOUT_DISPLAY_NAME = "Idle Timeout";

    /**
     * This mirrors idleTimeout. Its mandatoryUnless points back at the idle timeout, so leaving
     * both unset is rejected.
     */
    @IntegerProperty(
            description = "Lifetime in seconds. " +
                    "The Airlock Gateway default lifetime is used when the value is is not set or set to 0." +
                    " Either \"Idle Timeout\" or \"Lifetime\" has to be set. " +
                    "If only one is set, the other value is implicitly treated as 0" +
                    " and the default Airlock Gateway timeout is used.",
            exampleValues = {600, 1800, 7200},
            optional = true,
            displayName = "Lifetime [s]",
            mandatoryUnless = IDLE_TIMEOUT_FIELD,
            minValue = 0)
    private Integer lifetime;
    /**
     * This must match the field name, because the validator and the idle timeout's mandatoryUnless
     * both refer to it.
     */
    private static final String LIFETIME_FIELD = "lifetime";
    public static final String LIFETIME_DISPLAY_NAME = "Lifetime";

    /**
     * Example: idle 1800 with lifetime 600 throws. Idle 1800 with lifetime 0 passes because 0
     * means the default. Idle unset with lifetime 600 passes. Idle 600 with lifetime 600 passes.
     */
    @ConfigurationValidator
    static void checkProperties(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

        // Both values are read before the single combined check. Either one can be null when only
        // the other is set.
        Integer configuredIdleTimeout = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, IDLE_TIMEOUT_FIELD, env, context);
        Integer configuredLifeTime = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, LIFETIME_FIELD, env, context);
        // lifeTime < idleTimeout?
        if (configuredLifeTime != null && configuredIdleTimeout != null &&
                configuredLifeTime != 0 && configuredIdleTimeout != 0 &&
                configuredLifeTime < configuredIdleTimeout) {
            // The violation is attached to the lifetime property rather than the idle timeout.
            throw new PropertyConstraintViolationException(LIFETIME_FIELD, config, env, context,
                    "The \"Lifetime\" should be equal or greater than the \"Idle Timeout\".");
        }
    }

    /**
     * This returns null when only the lifetime was configured.
     */
    public Integer getIdleTimeout() {
        return this.idleTimeout;
    }

    public Integer getLifetime() {
        return this.lifetime;
    }
}
