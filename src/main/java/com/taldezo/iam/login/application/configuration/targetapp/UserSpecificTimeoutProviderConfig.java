/*
 * Configuration plugin that picks a session idle timeout and lifetime per user. A context data
 * string is matched against an ordered list of role timeout rules, and two optional default values
 * apply when no rule matches. Lombok supplies the getters, a builder and both constructors. The
 * static validator reads the plugin configuration rather than the fields of an instance, and
 * rejects a default lifetime shorter than the default idle timeout.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.common.application.configuration.valueprovider.contextdata.ContextDataStringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(description = "<p>Timeouts are applied according to the \"Role Timeout Rules\". </p>" +
        "<ul>" +
        "<li>If no rule matches, the \"Default Idle Timeout\" and \"Default Lifetime\" timeouts are applied. </li>" +
        "<li>If no rule matches and only one of \"Default Idle Timeout\" and \"Default Lifetime\" is set, " +
        "the other value is implicitly set to 0, which is the default Gateway timeout. </li>" +
        "<li>If no rule matches and neither \"Default Idle Timeout\" nor \"Default Lifetime\" are set, " +
        "the role timeouts are used. If none are set, the default Gateway timeouts are applied.</li>" +
        "</ul>" +
        "<p>0 can be used to set the default Gateway timeout value explicitly.</p>")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Builder
public class UserSpecificTimeoutProviderConfig implements TimeoutProviderConfig {

    /**
     * Required source of the string that the rules are matched against; without it no rule could
     * be evaluated, so optional is false.
     */
    @PluginProperty(description = "The Context Data string, which is matched against the rules defined in the \"Role Timeout Rules\".",
            optional = false)
    private ContextDataStringValueProviderConfig contextDataStringValueProvider;

    @PluginListProperty(displayName = "Role Timeout Rules",
            description = "Rules, which are matched against the Context Data string. If a rule matches, the according " +
                    "\"Idle Timeout\" and \"Lifetime\" are applied. Only the first match is applied. If no rule " +
                    "matches, \"Default Idle Timeout\" and \"Default Lifetime\" are applied.",
            optional = false,
            minElements = 1)
    @Singular
    private List<RoleTimeoutRuleConfig> roleTimeoutRules;

    public static final String ROLE_TIMEOUT_RULE_DISPLAY_NAME = "Role Timeout Rule";
    public static final String ROLE_TIMEOUT_RULES_DISPLAY_NAME = "Role Timeout Rules";

    /**
     * A boxed Integer so that null (unset) stays distinct from 0, which explicitly selects the
     * gateway value; minValue = 0 rejects negative seconds.
     */
    @IntegerProperty(displayName = "Default Idle Timeout [s]",
            description = "\"Default Idle Timeout\" in seconds. This value is applied, when no \"Role Timeout Rule\" " +
                    "matches. The idle timeout configured on the Gateway is applied when this value is not set and: " +
                    "<ul>" +
                    "<li>the role doesn't have an idle timeout</li>" +
                    "<li>the role does have an idle timeout and a lifetime has been set in this plugin</li>" +
                    "</ul>",
            optional = true,
            minValue = 0,
            exampleValues = {60, 300, 1800})
    private Integer defaultIdleTimeout;

    /**
     * Must equal the field name exactly, because checkProperties looks the value up by this key;
     * renaming the field without updating this string breaks that lookup.
     */
    private static final String DEFAULT_IDLE_TIMEOUT_FIELD = "defaultIdleTimeout";
    public static final String DEFAULT_IDLE_TIMEOUT_DISPLAY_NAME = "Default Idle Timeout";

    /**
     * Same null and 0 meanings as defaultIdleTimeout; checkProperties requires this value to be at
     * least the idle timeout when both are nonzero.
     */
    @IntegerProperty(displayName = "Default Lifetime [s]",
            description = "Default Lifetime in seconds. This value is applied, when no \"Role Timeout Rule\" matches. " +
                    "The lifetime configured on the Gateway (WAF) is applied when this value is not set and: " +
                    "<ul>" +
                    "<li>the role doesn't have a lifetime</li>" +
                    "<li>the role does have a lifetime and an idle timeout has been set in this plugin</li>" +
                    "</ul>",
            optional = true,
            minValue = 0,
            exampleValues = {600, 1800, 7200})
    private Integer defaultLifetime;

    /**
     * Used both to read the lifetime and as the property that a violation is reported against, so
     * the error is attached to the lifetime and not to the idle timeout.
     */
    private static final String DEFAULT_LIFETIME_FIELD = "defaultLifetime";
    public static final String DEFAULT_LIFETIME_DISPLAY_NAME = "Default Lifetime";

    /**
     * Static, so it works on the PluginConfiguration with its environment and context rather than
     * on instance fields; it compares only the two defaults and never looks at the rules.
     */
    @ConfigurationValidator
    public static void checkProperties(PluginConfiguration config,
                                       ConfigurationEnvironment env,
                                       ConfigurationContext context,
                                       Environment validationEnvironment) throws ConfigurationException {

        // The values are read through env and context instead of from the fields, and the null
        // checks below cover a property that is left unset.
        Integer defaultIdleTimeout = IntegerPropertyValueReader.effectiveIntegerConfigValue(config,
                DEFAULT_IDLE_TIMEOUT_FIELD, env, context);
        Integer defaultLifeTimeout = IntegerPropertyValueReader.effectiveIntegerConfigValue(config,
                DEFAULT_LIFETIME_FIELD, env, context);

        // The null checks come first so that unboxing in the later comparisons cannot throw, and a
        // 0 on either side skips the check because 0 defers to the gateway. Example: idle 300 with
        // lifetime 200 fails; 300 with 300 passes; 300 with 0 passes; lifetime 200 alone passes.
        if (defaultLifeTimeout != null && defaultIdleTimeout != null && defaultLifeTimeout != 0 && defaultIdleTimeout != 0
                && defaultLifeTimeout < defaultIdleTimeout){
            // The first violation ends validation, and the message names both properties by their
            // display names.
            throw new PropertyConstraintViolationException(DEFAULT_LIFETIME_FIELD, config, env, context,
                    "The \"" + DEFAULT_LIFETIME_DISPLAY_NAME + "\" should be equal or greater than the \"" + DEFAULT_IDLE_TIMEOUT_DISPLAY_NAME + "\".");
        }
    }
}
