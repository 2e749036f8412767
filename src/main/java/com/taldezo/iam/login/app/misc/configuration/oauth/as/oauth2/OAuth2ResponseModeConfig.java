/*
 * Lets an administrator choose, separately for the authorization code flow and the hybrid flow,
 * which of the query, fragment and form_post response modes are accepted, as six boolean
 * properties arranged in two open groups. The defaults enable only query for the code flow and
 * only fragment for the hybrid flow. A static configuration validator works on the raw
 * PluginConfiguration, reads the effective value of each property by its name constant, and
 * rejects any configuration in which a flow ends up with no mode enabled.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Configuration of allowed response modes per OpenId Connect Flow.
 */
@Plugin(
        displayName = "OAuth 2.0 Response Modes",
        description = "<p>Restricts the accepted response mode(s) per OpenId Connect Flow.</p>\n" +
                "<p>By default only the standard response mode for each flow is allowed ('query' for Authorization Code Grant, 'fragment' for Hybrid Flow).\n" +
                "<p>If the standard response mode of a particular flow is unselected, requests without a response_mode parameter will be rejected.</p>\n"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor // for builder
@Groups(groupSequence = {OAuth2ResponseModeConfig.AUTHORIZATION_CODE_FLOW, OAuth2ResponseModeConfig.HYBRID_FLOW},
        openGroups = {OAuth2ResponseModeConfig.AUTHORIZATION_CODE_FLOW, OAuth2ResponseModeConfig.HYBRID_FLOW})
public class OAuth2ResponseModeConfig {
    // These labels double as group identifiers: the @Groups sequence and each @GroupProperty refer
    // to them, and the sequence fixes the order of the two groups.
    static final String AUTHORIZATION_CODE_FLOW = "Authorization Code Flow";
    static final String HYBRID_FLOW = "Hybrid Flow";

    @Getter
    @BooleanProperty(optional = true, defaultValue = "true",
            displayName = "Allow \"query\"",
            description = "<p>Enables the <code>query</code> response mode for Authorization Code Flow. This is the default mode\n" +
                    "according to the specification if a client does not request a particular response mode.</p>\n" +
                    "<p><em>If unselected, requests without a response_mode parameter will be rejected.</em></p>")
    @GroupProperty(groupIdentifier = AUTHORIZATION_CODE_FLOW)
    private boolean authorizationCodeFlowQueryResponseMode;
    // Despite the _TYPE suffix, each of these constants is a property name and must equal its
    // field name exactly, because the validator looks values up in the PluginConfiguration by this
    // string rather than through the field.
    private static final String AUTHORIZATION_CODE_FLOW_QUERY_RESPONSE_TYPE = "authorizationCodeFlowQueryResponseMode";

    @Getter
    @BooleanProperty(optional = true, defaultValue = "false",
            displayName = "Allow \"fragment\"",
            description = "<p>Enables the <code>fragment</code> response mode for Authorization Code Flow.</p>\n" +
                    "<p>If not enabled, requests that explicitly request this mode will be rejected.</p>")
    @GroupProperty(groupIdentifier = AUTHORIZATION_CODE_FLOW)
    private boolean authorizationCodeFlowFragmentResponseMode;
    private static final String AUTHORIZATION_CODE_FLOW_FRAGMENT_RESPONSE_TYPE = "authorizationCodeFlowFragmentResponseMode";

    @Getter
    @BooleanProperty(optional = true, defaultValue = "false",
            displayName = "Allow \"form_post\"",
            description = "<p>Enables the <code>form_post</code> response mode for Authorization Code Flow.</p>\n" +
                    "<p>If not enabled, requests that explicitly request this mode will be rejected.</p>")
    @GroupProperty(groupIdentifier = AUTHORIZATION_CODE_FLOW)
    private boolean authorizationCodeFlowFormPostResponseMode;
    private static final String AUTHORIZATION_CODE_FLOW_FORM_POST_RESPONSE_TYPE = "authorizationCodeFlowFormPostResponseMode";

    @Getter
    @BooleanProperty(optional = true, defaultValue = "false",
            displayName = "Allow \"query\"",
            description = "<p>Enables the <code>query</code> response mode for Hybrid Flow.\n" +
                    "<p>If not enabled, requests that explicitly request this mode will be rejected.</p>")
    @GroupProperty(groupIdentifier = HYBRID_FLOW)
    private boolean hybridFlowQueryResponseMode;
    private static final String HYBRID_FLOW_QUERY_RESPONSE_TYPE = "hybridFlowQueryResponseMode";

    @Getter
    @BooleanProperty(optional = true, defaultValue = "true",
            displayName = "Allow \"fragment\"",
            description = "<p>Enables the <code>fragment</code> response mode for Hybrid Flow. This is the default mode\n" +
                    "according to the specification if a client does not request a particular response mode.</p>\n" +
                    "<p><em>If unselected, requests without a response_mode parameter will be rejected.</em></p>")
    @GroupProperty(groupIdentifier = HYBRID_FLOW)
    private boolean hybridFlowFragmentResponseMode;
    private static final String HYBRID_FLOW_FRAGMENT_RESPONSE_TYPE = "hybridFlowFragmentResponseMode";

    @Getter
    @BooleanProperty(optional = true, defaultValue = "false",
            displayName = "Allow \"form_post\"",
            description = "<p>Enables the <code>form_post</code> response mode for Hybrid Flow.\n" +
                    "<p>If not enabled, requests that explicitly request this mode will be rejected.</p>")
    @GroupProperty(groupIdentifier = HYBRID_FLOW)
    private boolean hybridFlowFormPostResponseMode;
    private static final String HYBRID_FLOW_FORM_POST_RESPONSE_TYPE = "hybridFlowFormPostResponseMode";

    // Runs the two per-flow checks in turn; the first failing check throws, so a configuration
    // that disables every mode in both flows reports only the authorization code flow error.
    @ConfigurationValidator
    public static void validateResponseModeConfiguation(PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valEnv)
            throws ConfigurationException {
        validateAuthorizationCodeFlowResponseModeConfiguration(config, env, context);
        validateHybridFlowFlowResponseModeConfiguration(config, env, context);
    }

    // Reads the three code-flow properties through BooleanPropertyValueReader instead of instance
    // fields, because a static validator has no bound instance and must resolve each value from
    // config, env and context.
    private static void validateAuthorizationCodeFlowResponseModeConfiguration(PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context)
            throws ConfigurationException {
        // Each read yields the effective boolean for one property name; how config, env and
        // context combine to produce it is decided by the reader.
        boolean queryResponseMode = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config,
                AUTHORIZATION_CODE_FLOW_QUERY_RESPONSE_TYPE,
                env,
                context);
        boolean fragmentResponseMode = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config,
                AUTHORIZATION_CODE_FLOW_FRAGMENT_RESPONSE_TYPE,
                env,
                context);
        boolean formPostResponseMode = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config,
                AUTHORIZATION_CODE_FLOW_FORM_POST_RESPONSE_TYPE,
                env,
                context);
        // Example: with the defaults query=true, fragment=false and form_post=false the check
        // passes; clearing query while leaving the other two at their defaults makes all three
        // false and throws.
        if (!queryResponseMode && !fragmentResponseMode && !formPostResponseMode) {
            // The violation is attributed to the query property, which is this flow's default
            // mode.
            throw new PropertyConstraintViolationException(AUTHORIZATION_CODE_FLOW_QUERY_RESPONSE_TYPE,
                    config,
                    env,
                    context,
                    "At least one response mode for Authorization Code Flow must be selected.");
        }
    }

    // Same three-way check as for the code flow, applied to the hybrid properties; with the
    // defaults only fragment is on, so the check fails only if fragment is cleared and neither
    // query nor form_post is turned on.
    private static void validateHybridFlowFlowResponseModeConfiguration(PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context)
            throws ConfigurationException {
        boolean queryResponseMode = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config,
                HYBRID_FLOW_QUERY_RESPONSE_TYPE,
                env,
                context);
        boolean fragmentResponseMode = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config,
                HYBRID_FLOW_FRAGMENT_RESPONSE_TYPE,
                env,
                context);
        boolean formPostResponseMode = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config,
                HYBRID_FLOW_FORM_POST_RESPONSE_TYPE,
                env,
                context);
        if (!queryResponseMode && !fragmentResponseMode && !formPostResponseMode) {
            // For this flow the error is attributed to the fragment property, matching its role as
            // the hybrid flow's default mode.
            throw new PropertyConstraintViolationException(HYBRID_FLOW_FRAGMENT_RESPONSE_TYPE,
                    config,
                    env,
                    context,
                    "At least one response mode for Hybrid Flow must be selected.");
        }
    }
}
