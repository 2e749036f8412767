/*
 * Holds the settings of one token exchange rule that issues a JWT. These cover when the rule
 * applies, how the subject and actor tokens are validated, the issued token type and lifetime,
 * where the aud, sub, act, client_id and scope claims come from, the custom claims and the
 * signature. Optional claim sources are handed out wrapped in Optional, while required settings
 * have plain Lombok getters. Two static configuration validators check rules that span several
 * properties, using the raw plugin configuration rather than the fields. Each validator reports a
 * failure as a constraint violation on the property that has to be set.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.oauth2.api.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.signature.JwtAccessTokenPrivateKeySignature;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2SubjectTokenValidationConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.OAuth2TokenExchangeRuleConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.condition.OAuth2TokenExchangeRuleConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * OAuth 2.0 token exchange rule issuing a JWT.
 */
@Plugin(
        description = """
                <p>Defines a JWT token that is being issued.</p>
                <p>The various claims of the issued token can be configured along with the issued token type and signature.</p>
                <p>Note that the <tt>iss</tt> claim cannot be configured explicitly and will instead automatically be set to the value
                of the issuer ID of the AS where the token exchange grant is configured. If no issuer ID is configured, the
                issued token will not contain an <tt>iss</tt> claim.</p>""",
        displayName = "JWT Token Exchange Rule")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class OAuth2TokenExchangeJwtRuleConfig implements OAuth2TokenExchangeRuleConfig {

    @Getter
    @PluginProperty(
            description = "Condition defining when this token may be issued.",
            optional = false)
    private OAuth2TokenExchangeRuleConditionConfig condition;
    private static final String CONDITION_PROPERTY = "condition";

    @Getter
    @PluginProperty(description = "Subject Token Validation.", optional = false)
    private OAuth2SubjectTokenValidationConfig subjectTokenValidation;

    @Getter
    @PluginProperty(
            description =
                    """
                    <p>Defines the validation of the actor token. If left empty, actor tokens are ignored.</p>
                    <p>If the validation fails, this rule does not issue a token and is skipped.</p>
                    """,
            optional = true)
    private OAuth2ActorTokenValidationConfig actorTokenValidation;

    /**
     * Both actor-token validators look up properties by this string, so it must stay equal to the
     * field name actorTokenValidation.
     */
    private static final String ACTOR_TOKEN_VALIDATION_PROPERTY_NAME = "actorTokenValidation";

    @Getter
    @EnumProperty(
            description =
                    "Type of the issued token that will be reflected in the response's JSON attribute \"issued_token_type\".",
            optional = true,
            defaultValue = "JWT")
    private IssuedTokenType issuedTokenType;

    /**
     * Primitive int, so an object made through the no-arg constructor or a builder that skips this
     * field holds 0, not the 180-second annotation default.
     */
    @Getter
    @IntegerProperty(
            description =
                    "<p>Lifetime of the issued token.</p><p><b>Security warning:</b> This should be chosen as short as possible.</p>",
            displayName = "Token Validity Lifetime [s]",
            defaultValue = 180,
            optional = true)
    private int validityLifetime;

    /**
     * No Lombok getter here; getAudienceClaim wraps this nullable field in an Optional instead.
     */
    @PluginProperty(
            description =
                    """
                    <p>Defines the "aud" claim of the issued token.</p>
                    <p>If the claim is configured but the resulting value is empty, the token exchange will fail.</p>
                    """,
            optional = true)
    private OAuth2TokenExchangeJwtSingleValueOrArrayValueClaimValueConfig audienceClaim;

    /**
     * Unlike the other claim sources, this one has a default plugin class, which is why it gets a
     * plain getter rather than an Optional one.
     */
    @Getter
    @PluginProperty(
            description =
                    """
                    <p>Defines the "sub" claim of the issued token.</p>
                    <p>If the evaluated value is not of type String, empty or blank, the token exchange will fail.</p>
                    """,
            optional = true,
            defaultValue = OAuth2TokenExchangeJwtSubjectTokenSubjectClaimValueConfig.class)
    private OAuth2TokenExchangeJwtSingleValueClaimValueConfig subjectClaim;

    /**
     * Null when not configured; validateActorValidatorPresent reads this property to decide
     * whether actor token validation is required.
     */
    @PluginProperty(
            description =
                    """
                    <p>Defines the "act" claim of the issued token.</p>
                    <p>If not defined, no "act" claim is added.</p>
                    """,
            optional = true)
    private OAuth2TokenExchangeActorClaimConfig actorClaim;

    /**
     * The string the actor-token check uses to read the actorClaim property, so it must match that
     * field's name.
     */
    private static final String ACTOR_CLAIM_PROPERTY_NAME = "actorClaim";

    @PluginProperty(
            description =
                    """
                    <p>Defines the "client_id" claim of the issued token.</p>
                    <p>If not defined, no "client_id" claim is added.</p>
                    """,
            optional = true)
    private OAuth2TokenExchangeJwtClientIdClaimValueConfig clientIdClaim;

    /**
     * The scope validator only lets this stay empty when no custom claim with a claim condition is
     * configured.
     */
    @PluginProperty(
            displayName = "Scope Claim",
            description =
                    """
                    <p>Defines the "scope" claim and token exchange "scope" response parameter.</p>\
                    <p>If no plugin is configured, the scope of the issued token will be empty.</p>""",
            optional = true)
    private OAuth2TokenExchangeJwtScopeHandlingConfig scopeClaim;

    /**
     * Used both to read the scope property and as the property reported in the violation, so it
     * must match the field name.
     */
    private static final String SCOPE_CLAIM_PROPERTY = "scopeClaim";
    /**
     * Appears only in the error text; it is kept equal to the displayName given above so users
     * recognise the property.
     */
    private static final String SCOPE_CLAIM_DISPLAY_NAME = "Scope Claim";

    /**
     * Because minElements is 1, a configured list has at least one entry, but the field is null
     * when nothing is configured.
     */
    @Getter
    @PluginListProperty(
            displayName = "Custom Claims",
            description =
                    "Defines the custom claims. Beware that standard claims can not be overwritten.",
            optional = true,
            minElements = 1)
    private List<OAuth2TokenExchangeJwtClaimConfig> customClaims;

    /**
     * The string both validators use to read the customClaims list property.
     */
    private static final String CUSTOM_CLAIMS_PROPERTY = "customClaims";

    /**
     * Used only in the scope error message and kept equal to the list's displayName.
     */
    private static final String CUSTOM_CLAIMS_DISPLAY_NAME = "Custom Claims";

    @Getter
    @PluginProperty(
            description =
                    """
                    <p>The signature of the issued token.</p><p>The signature verification data can be obtained from the JWKs \
                    Endpoint.</p><p><b>Security Warning:</b> The signature must be verified by the consumer of the JWT before the \
                    content is interpreted.</p>""",
            optional = false)
    private JwtAccessTokenPrivateKeySignature signature;

    /**
     * Returns an empty Optional when no actor claim is configured, meaning no act claim is added.
     */
    public Optional<OAuth2TokenExchangeActorClaimConfig> getActorClaim() {
        return Optional.ofNullable(actorClaim);
    }

    /**
     * Returns an empty Optional when the aud claim is not configured.
     */
    public Optional<OAuth2TokenExchangeJwtSingleValueOrArrayValueClaimValueConfig> getAudienceClaim() {
        return Optional.ofNullable(audienceClaim);
    }

    /**
     * Returns an empty Optional when no client_id claim is configured.
     */
    public Optional<OAuth2TokenExchangeJwtClientIdClaimValueConfig> getClientIdClaim() {
        return Optional.ofNullable(clientIdClaim);
    }

    /**
     * Returns an empty Optional when no scope plugin is set, which leaves the issued token's scope
     * empty.
     */
    public Optional<OAuth2TokenExchangeJwtScopeHandlingConfig> getScopeClaim() {
        return Optional.ofNullable(scopeClaim);
    }

    /**
     * Requires a scope claim whenever a custom claim of the custom-claim plugin class carries a
     * claim condition. For example, with scopeClaim unset and two custom claims where only the
     * second has a claimCondition, the loop skips the first and throws on the second.
     */
    @ConfigurationValidator
    public static void validateScopeClaimConfiguredIfCustomClaimHasCondition(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valEnv)
            throws ConfigurationException {
        // Any non-null scope configuration satisfies the rule at once, so the custom claims are
        // not inspected.
        if (PluginPropertyValueReader.effectivePluginPropertyValue(
                        config, SCOPE_CLAIM_PROPERTY, env, context)
                != null) {
            return;
        }

        for (PluginConfiguration customClaimConfig :
                PluginListPropertyValueReader.effectivePluginListPropertyValue(
                        config, CUSTOM_CLAIMS_PROPERTY, env, context)) {
            // Custom claims of other plugin classes are skipped, because only this class is
            // checked for a claim condition.
            if (!customClaimConfig.isOfPluginClass(
                    OAuth2TokenExchangeJwtCustomClaimConfig.class)) {
                continue;
            }

            Optional<PluginConfiguration> claimConditionConfig =
                    Optional.ofNullable(
                            PluginPropertyValueReader.effectivePluginPropertyValue(
                                    customClaimConfig,
                                    "claimCondition",
                                    env,
                                    context));

            // Throws on the first matching custom claim, so later entries are not examined.
            if (claimConditionConfig.isPresent()) {
                throw new PropertyConstraintViolationException(
                        SCOPE_CLAIM_PROPERTY,
                        config,
                        env,
                        context,
                        "The "
                                + SCOPE_CLAIM_DISPLAY_NAME
                                + " property must be set if at least one of the configured "
                                + CUSTOM_CLAIMS_DISPLAY_NAME
                                + " is a Custom Claim (OAuth 2.0 Token Exchange) and has a Claim Condition.");
            }
        }
    }

    /**
     * Throws when something extracts claims from the actor token but no actor token validation is
     * configured. Extraction can come from the actor claim or from any custom claim's value, which
     * is why both sources are gathered first.
     */
    @ConfigurationValidator
    static void validateActorValidatorPresent(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment)
            throws ConfigurationException {
        if (hasActorClaimExtractingConfig(config, env, context)
                && hasNoActorTokenValidation(config, env, context)) {
            throw new PropertyConstraintViolationException(
                    ACTOR_TOKEN_VALIDATION_PROPERTY_NAME,
                    config,
                    env,
                    context,
                    "Actor token validation is required if claims from the actor token are extracted.");
        }
    }

    /**
     * A null effective value is treated as "not configured".
     */
    private static boolean hasNoActorTokenValidation(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyTypeMismatchException {
        return Objects.isNull(
                PluginPropertyValueReader.effectivePluginPropertyValue(
                        config, ACTOR_TOKEN_VALIDATION_PROPERTY_NAME, env, context));
    }

    /**
     * Joins two sources into one stream: zero or one element from the actorClaim property, then
     * the claimValue plugin of each custom claim. It returns true as soon as any element has the
     * actor-token-extracting type. For example, with actorClaim unset and two custom claims where
     * the second's value extracts from the actor token, the check stops at that second element and
     * returns true.
     */
    private static boolean hasActorClaimExtractingConfig(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyTypeMismatchException {
        return Stream.concat(
                        Optional.ofNullable(
                                        PluginPropertyValueReader
                                                .<PluginConfiguration>effectivePluginPropertyValue(
                                                        config,
                                                        ACTOR_CLAIM_PROPERTY_NAME,
                                                        env,
                                                        context))
                                .stream(),
                        PluginListPropertyValueReader.effectivePluginListPropertyValue(
                                        config, CUSTOM_CLAIMS_PROPERTY, env, context)
                                .stream()
                                .map(p -> claimValueProvider(p, env, context)))
                .anyMatch(
                        plugin -> isOfType(plugin, OAuth2TokenExchangeActorTokenExtractingConfig.class));
    }

    /**
     * Stream.map cannot throw checked exceptions, so the type mismatch is rethrown as an unchecked
     * RuntimeException.
     */
    private static PluginConfiguration claimValueProvider(
            PluginConfiguration p, ConfigurationEnvironment env, ConfigurationContext context) {
        try {
            return PluginPropertyValueReader.effectivePluginPropertyValue(
                    p, "claimValue", env, context);
        } catch (PropertyTypeMismatchException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The anyMatch predicate cannot throw the checked ConfigurationException, so it is wrapped in
     * a FailureException.
     */
    private static boolean isOfType(
            PluginConfiguration plugin, Class<OAuth2TokenExchangeActorTokenExtractingConfig> pluginClass) {
        try {
            return plugin.isOfPluginClass(pluginClass);
        } catch (ConfigurationException e) {
            throw new FailureException(e);
        }
    }

    /** Token type of the returned token. */
    @RequiredArgsConstructor
    public enum IssuedTokenType implements EnumPropertyTranslator {
        /**
         * Each constant carries the token type URI that is returned as issued_token_type; these
         * are the access token and JWT identifiers defined for OAuth 2.0 token exchange.
         */
        ACCESS_TOKEN("urn:ietf:params:oauth:token-type:access_token"),
        JWT("urn:ietf:params:oauth:token-type:jwt");

        /**
         * The Lombok getter supplies getDisplayValue(), which gives the URI string for each
         * constant.
         */
        @Getter private final String displayValue;
    }
}
