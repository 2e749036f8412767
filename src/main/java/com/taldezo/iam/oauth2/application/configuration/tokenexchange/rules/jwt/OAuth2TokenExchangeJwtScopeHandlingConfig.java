/*
 * Configuration model for how scopes are produced and issued during token exchange. An ordered
 * list of scope processors yields the scopes, and a scope policy decides how their result is
 * treated. One flag permits tokens with an empty scope, and another picks the JWT claim form
 * returned by getScopeFormat. The static validator reads the effective policy and the empty-scope
 * flag together and rejects the one pairing that contradicts itself, so the two properties can
 * only be judged as a pair.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.oauth2.application.configuration.scopepolicy.ScopePolicyConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.scope.OAuth2TokenExchangeScopeProcessorConfig;
import com.taldezo.iam.oauth2.domain.model.claims.ScopeFormat;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Lombok generates getters for every instance field (is-prefixed for the two booleans), a
 * no-argument constructor and an all-arguments constructor that the builder uses. Fields not set
 * through the builder or the no-argument constructor keep Java defaults: null for the list and the
 * enum, false for both booleans. The annotation defaults do not apply there, so a builder that
 * omits scopesAsSpaceSeparatedString yields STRING_ARRAY.
 */
@Plugin(
        displayName = "JWT Scope Handling",
        description = "<p>Defines the \"scope\" token exchange response parameter and issued JWT claim.</p>" +
                      "<p><b>Note:</b> The order of the scope tokens that define the scope is not defined and " +
                      "thus may vary for every exchange. The meaning of a scope is independent of the order " +
                      "of the scope tokens (see <a href=\"https://www.rfc-editor.org/rfc/rfc6749#section-3.3\" target=\"_blank\">" +
                      "RFC6749</a>)." +
                      " Furthermore, adding a scope token more than once has no effect on the scope value.</p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2TokenExchangeJwtScopeHandlingConfig {

    /**
     * Order matters here because each processor works on the previous one's output. The property
     * is mandatory and needs at least one element, so a configuration with no processors is
     * refused before any exchange runs.
     */
    @PluginListProperty(
            description = "<p>List of scope processors that define the issued scopes.</p>" +
                          "<p>The issued scopes are determined by successively applying each scope processor to the " +
                          "scopes issued by the previous one. " +
                          "The first scope processor in the list is applied to an empty set.</p>",
            optional = false,
            minElements = 1)
    private List<OAuth2TokenExchangeScopeProcessorConfig> scopeProcessors;

    /**
     * Unset values fall back to SCOPES_MANDATORY through the annotation default. Of the four
     * policies listed, only EMPTY_SCOPES_ALLOWED is constrained by validateScopePolicy.
     */
    @EnumProperty(
            displayName = "Scope Policy",
            description = "<p>The scope policy defines how the scopes produced by the scope processors are processed.</p>" +
                          "<p>Depending on the selected policy, the following rules apply:</p>" +
                          "<ul>" +
                          "<li><tt>Scopes Mandatory</tt>: It is mandatory for the scope processors to return at least one" +
                          " scope, otherwise the request is denied. " +
                          "<ul>" +
                          "<li>For static clients for which 'Filter Requested Scopes' is enabled: the returned scopes are filtered against the client's allowed scopes and if the client has " +
                          "    no allowed scopes, this is treated as if the scope processors had not returned any scopes at all.</li>" +
                          "<li>For static clients for which 'Filter Requested Scopes' is disabled: the returned scopes are not filtered (i.e. all scopes are allowed).</li>" +
                          "<li>For persisted clients, the allowed scopes to return are stored per client and it can be configured there what the effect of an empty list of allowed scopes is.</li>" +
                          "</ul>" +
                          "</li>" +
                          "<li><tt>Empty Scopes Allowed</tt>: It is optional for scope processors to return scopes." +
                          "<br>" +
                          "If scopes are returned:" +
                          "<br>" +
                          "<ul>" +
                          "<li>For static clients for which 'Filter Requested Scopes' is enabled: the returned scopes are filtered against the client's allowed scopes and if the client has " +
                          "    no allowed scopes, this is treated as if the scope processors had not returned any scopes at all.</li>" +
                          "<li>For static clients for which 'Filter Requested Scopes' is disabled: the returned scopes are not filtered (i.e. all scopes are allowed).</li>" +
                          "<li>For persisted clients, the allowed scopes to return are stored per client and it can be configured there what the effect of an empty list of allowed scopes is.</li>" +
                          "</ul>" +
                          "</li>" +
                          "<li><tt>Always Overwrite Scopes</tt>: The scopes returned by the scope processors are ignored and replaced by the default scopes of the client." +
                          " If the client has no default scopes, this is treated as if the client has not requested any scopes at all." +
                          "<br>" +
                          "With this policy, the 'Filter Requested Scopes' flag of static clients is ignored." +
                          "</li>" +
                          "<li><tt>Empty Scopes Overwritten</tt>: When the scope processors do not return any scopes, the request is treated as if the default scopes of this" +
                          " client were returned." +
                          "<br>" +
                          "If scopes are returned:" +
                          "<br>" +
                          "<ul>" +
                          "<li>For static clients for which 'Filter Requested Scopes' is enabled: the returned scopes are filtered against the client's allowed scopes and if the client has " +
                          "    no allowed scopes, this is treated as if the scope processors had not returned any scopes at all.</li>" +
                          "<li>For static clients for which 'Filter Requested Scopes' is disabled: the returned scopes are not filtered (i.e. all scopes are allowed).</li>" +
                          "<li>For persisted clients, the allowed scopes to return are stored per client and it can be configured there what the effect of an empty list of allowed scopes is.</li>" +
                          "</ul>" +
                          "</li>" +
                          "</ul>",
            defaultValue = "SCOPES_MANDATORY",
            optional = true)
    private ScopePolicyConfig scopePolicy;
    /**
     * This string must equal the field name scopePolicy, because the validator looks the property
     * up by it; renaming the field without updating this constant breaks the lookup.
     */
    private static final String SCOPE_POLICY_FIELD = "scopePolicy";

    /**
     * The annotation default is false, which is why pairing the Empty Scopes Allowed policy with
     * an untouched flag fails validation.
     */
    @BooleanProperty(
            displayName = "Allow Issuing Tokens With No Scope",
            description = "<p>Defines whether issuing tokens with an empty scope is allowed or not.</p>" +
                          "<p>If this option is disabled, token exchange requests resulting in a token with an empty scope" +
                          " will result in an invalid request error.</p>",
            defaultValue = "false",
            optional = true)
    private boolean emptyScopeAllowed;

    /**
     * This is the lookup key for the boolean in the validator and also the property the violation
     * is reported against, so it must match the field name emptyScopeAllowed.
     */
    private static final String EMPTY_SCOPE_ALLOWED_FIELD = "emptyScopeAllowed";
    /**
     * Repeats the displayName of the annotation above so the error text names the option the way
     * users see it; keep the two in step.
     */
    private static final String EMPTY_SCOPE_ALLOWED_DISPLAY_NAME = "Allow Issuing Tokens With No Scope";

    /**
     * The annotation default is true, giving SPACE_SEPARATED_STRING through getScopeFormat. The
     * token exchange response itself is not governed by this flag.
     */
    @BooleanProperty(
            description = "<p>When enabled, scopes in the issued token are written as space-separated string claim (as required by " +
                          "<a href=\"https://www.rfc-editor.org/rfc/rfc9068#name-authorization-claims\" target=\"_blank\">RFC 9086</a>)." +
                          " Otherwise, the \"scope\" claim will be issued as a string array, even if it only contains a single value.</p>" +
                          "<p>Note that the scopes are <i>also</i> directly returned in the token exchange response." +
                          " Those scopes are always returned as space-separated string (irrespective of this setting) " +
                          "as required by the token exchange specification.</p>",
            defaultValue = "true",
            optional = true)
    private boolean scopesAsSpaceSeparatedString;

    /**
     * Maps the boolean flag onto the claim format enum, so callers receive a ScopeFormat instead
     * of interpreting the flag themselves.
     */
    public ScopeFormat getScopeFormat() {
        if (scopesAsSpaceSeparatedString) {
            return ScopeFormat.SPACE_SEPARATED_STRING;
        }
        return ScopeFormat.STRING_ARRAY;
    }

    /**
     * Runs as a cross-property check on the whole plugin configuration rather than on one field,
     * because the rule spans scopePolicy and emptyScopeAllowed.
     */
    @ConfigurationValidator
    public static void validateScopePolicy(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // Effective values are read through the property readers with the environment and context,
        // rather than taken from instance fields, since the method is static and works on the raw
        // configuration.
        Enum<ScopePolicyConfig> scopePolicy = EnumPropertyValueReader.effectiveConfigEnum(config, SCOPE_POLICY_FIELD, env, context);
        boolean issueTokenWithEmptyScope = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, EMPTY_SCOPE_ALLOWED_FIELD, env, context);
        // Only one combination fails. For example, EMPTY_SCOPES_ALLOWED with the flag false
        // throws, while SCOPES_MANDATORY with false passes, and so does EMPTY_SCOPES_ALLOWED with
        // true. If the reader yields null, the identity comparison is false and validation passes.
        if (ScopePolicyConfig.EMPTY_SCOPES_ALLOWED == scopePolicy && !issueTokenWithEmptyScope) {
            // The violation is attached to the empty-scope property rather than to the policy, so
            // the error points at the flag that must be enabled.
            throw new PropertyConstraintViolationException(
                    EMPTY_SCOPE_ALLOWED_FIELD,
                    config, env, context,
                    "Scope Policy 'Empty Scopes Allowed' requires '" + EMPTY_SCOPE_ALLOWED_DISPLAY_NAME
                            + "' to be enabled.");
        }
    }

}
