/*
 * Configures JWT-formatted access tokens as a plugin. The annotated fields are filled from
 * configuration, a static validator rejects clashing claim names, and the three interface methods
 * turn the fields into runtime objects. accessTokenGenerator builds an
 * OAuth2JwtAccessTokenGenerator from the chosen signature, scope format, lifetime and not-before
 * skew. settings() packs the subject flag, issuer, audience, distributed claims and custom claims
 * into JwtAccessTokenFormatSettings. The pluggable signature feeds both the generator's signer and
 * signatureVerificationInformation(), so one choice drives both.
 */
package com.taldezo.iam.oauth2.application.configuration.token;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.claims.DistributedClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.validation.OAuth2ClaimsUniquenessValidator;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaim;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;
import com.taldezo.iam.oauth2.domain.model.claims.ScopeFormat;
import com.taldezo.iam.oauth2.domain.model.settings.JwtAccessTokenFormatSettings;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2JwtAccessTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenGenerator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Lombok's builder needs the all-arguments constructor once a no-arguments one is declared.
 * Neither the builder nor the no-arguments constructor applies the annotation defaults, so a field
 * left unset there is false, null or 0.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(
        description = "JWT Access Tokens allow to add metadata to the token. This is useful when clients send Access Tokens to third parties (e.g. resource servers). " +
                "These third parties can read metadata directly from the token (e.g. validity time), without making any requests (e.g. Token Introspection) to the authorization server." +

                "</p>" +
                "<b>Security Warning:</b> Using this feature has a major security drawback: Revoked / invalidated tokens might still be considered valid by third parties." +

                "</p>" +
                "Third parties <b>must</b> validate the JWT according to current security best practices (signature validation, validation of <a target=\"_blank\" href=\"https://tools.ietf.org/html/rfc7519#section-4.1\">Registered Claims</a>, etc.)." +

                "</p>" +
                "The JWT always includes the following claims:" +
                "<ul>" +
                "<li>iat - Issue Time</li>" +
                "<li>nbf - Not Valid Before</li>" +
                "<li>exp - Expiration Time (claim is not included if token has infinite validity)</li>" +
                "<li>jti - JWT ID (random value)</li>" +
                "<li>random - A random value defined through \"OAuth 2.0 Token Generator Settings\" for the token entropy</li>" +
                "<li>scope - A JSON array defining the scope of the access token</li>" +
                "</ul>",

        displayName = "JWT Access Token Format"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public final class JwtAccessTokenFormatConfig implements AccessTokenFormatConfig {

    // Read only by settings(), which hands it unchanged to JwtAccessTokenFormatSettings.
    @BooleanProperty(description = "If enabled, the username will be included as subject claim (<code>sub</code>).", optional = true, defaultValue = "false")
    private boolean includeSubjectClaim;

    // May be null or empty; settings() passes it on as is without any check here.
    @StringProperty(description = "The issuer claim (<code>iss</code>). If left empty the claim will not be included.", optional = true)
    private String issuer;

    // settings() hands on the same list; this class does not choose between the string and array
    // forms.
    @StringListProperty(description =
            "<p>The audience claim (<code>aud</code>) to include. If left empty the claim will not be included.</p>\n" +
            "<p>If there is one audience, the claim is written as a string, for multiple values as an array.</p>",
            optional = true,
            exampleElements = {"https://iam.example/auth-login/", "https://host1:443/path"})
    private List<String> audience;

    // Whole seconds: accessTokenGenerator wraps it with Duration.ofSeconds, so the default 5
    // becomes PT5S on the generator builder.
    @IntegerProperty(description = "The skew that will be subtracted from the token creation date to define the not-before claim (<code>nbf</code>).",
            displayName = "Not Valid Before Skew [s]",
            exampleValues = {0, 5, 10},
            defaultValue = 5,
            optional = true)
    private int notValidBeforeSkew;

    // accessTokenGenerator maps true to ScopeFormat.SPACE_SEPARATED_STRING and false to
    // ScopeFormat.STRING_ARRAY. Per the property description, scopes read and write then appear as
    // "read write" or as ["read","write"].
    @BooleanProperty(
            description = "When enabled, scopes are written as space-separated string claim (as required by <a href=\"https://www.rfc-editor.org/rfc/rfc9068#name-authorization-claims\" target=\"_blank\">RFC 9086</a>). " +
            "Otherwise, the <code>scope</code> claim will be issued as a string array, even if it only contains a single value.",
            optional = true,
            defaultValue = "true"
    )
    private boolean scopesAsSpaceSeparatedString;

    // settings() passes the same list on. validateUniqueClaimNames checks the names and also
    // receives the distributed-claims property name for that check.
    @PluginListProperty(description =
            "<p>Custom claims to include in the JWT.</p>\n" +
            "<p>Multiple claims with the same name can be configured if each has a claim condition which ensures that only\n" +
            "one of them will be included at runtime.</p>\n" +
            "The following claims are automatically set by Airlock IAM and therefore will be ignored if defined as custom claim.\n" +
            "<ul>\n" +
            "<li><code>iss</code></li>\n" +
            "<li><code>aud</code></li>\n" +
            "<li><code>exp</code></li>\n" +
            "<li><code>nbf</code></li>\n" +
            "<li><code>iat</code></li>\n" +
            "<li><code>jti</code></li>\n" +
            "<li><code>random</code></li>\n" +
            "<li><code>scope</code></li>\n" +
            "</ul>\n" +
            "<p>Note: When \"Persist Claims\" is disabled, custom claims are collected when the Access Token is requested by\n" +
            "an OAuth 2.0 client and not when the Access Token is issued. Therefore the values of the custom claims may\n" +
            "change between issue and request time.<p>",
            minElements = 1,
            optional = true)
    private List<CustomClaimConfig> customClaims;

    // Spells the customClaims field name and is what validateUniqueClaimNames hands to the
    // uniqueness check, so it should follow any rename of the field.
    public static final String CUSTOM_CLAIMS_PROPERTY = "customClaims";

    // distributedClaims() converts these into a DistributedClaims value, keeping the configured
    // order.
    @PluginListProperty(
            description = "<p><a href=\"https://openid.net/specs/openid-connect-core-1_0.html#AggregatedDistributedClaims\" target=\"_blank\">Distributed Claims</a> to add to the JWT.</p><p>" +
                    "These claims allow providing a URL to a 3rd party claims provider in the response where additional claims may be obtained.</p>",
            optional = true,
            minElements = 1
    )
    private List<DistributedClaimConfig> distributedClaims;

    // Spells the distributedClaims field name for both uniqueness checks in
    // validateUniqueClaimNames.
    private static final String DISTRIBUTED_CLAIMS_PROPERTY = "distributedClaims";

    // Required. Both accessTokenGenerator and signatureVerificationInformation read it, and
    // choosing JwtAccessTokenNoSignature makes both the signer and the verification data empty.
    @PluginProperty(description =
            "The signature of the Access Token.<p>" +
            "<b>Security Warning:</b> The signature must be verified by the consumer of the JWT before the content is interpreted. When using \"JWT Access Token No Signature\", the consumer <b>must not</b> trust the content of the JWT and therefore not use it as authenticated data.</p>" +
            "<p>" +
            "<b>Security Warning:</b> Verifying the signature and validity of the self-contained JWT is not sufficient to validate the access token. The access token might have been revoked and thus consumers must verify the validity of the access token (e.g. using Token Introspection) before being used for access control." +
            "</p>",
            optional = false
    )
    private JwtAccessTokenSignature signature;
    public static final String SIGNATURE_PROPERTY = "signature";

    // Runs as a configuration validator. Distributed claim names are checked first, then custom
    // claim names with both property names given. A failure throws PropertyConfigurationException,
    // so a clash among distributed claims stops validation before the custom claims are checked.
    @ConfigurationValidator
    public static void validateUniqueClaimNames(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment
    ) throws PropertyConfigurationException {
        OAuth2ClaimsUniquenessValidator.validateUniqueDistributedClaimNames(config, env, context, DISTRIBUTED_CLAIMS_PROPERTY);
        OAuth2ClaimsUniquenessValidator.validateUniqueCustomClaimNames(config, env, context, CUSTOM_CLAIMS_PROPERTY, DISTRIBUTED_CLAIMS_PROPERTY);
    }

    // Delegates to the configured signature, so the result is empty exactly when that signature
    // offers no verification data, as with JwtAccessTokenNoSignature.
    @Override
    public Optional<SignatureVerificationInformation> signatureVerificationInformation() {
        return signature.getOptionalSignatureVerificationInformation();
    }

    // Builds a new JWT generator on each call. When the signature has no signer, orElse(null)
    // hands the builder a null signer. For example, accessTokenExpiresIn 3600 with a skew of 5
    // gives expiresIn PT1H and notValidBeforeSkew PT5S.
    @Override
    public OAuth2TokenGenerator accessTokenGenerator(
            int tokenRandomPartLength,
            OAuth2TokenGenerator randomTokenGenerator, int accessTokenExpiresIn) {
        return OAuth2JwtAccessTokenGenerator.builder()
                .signer(signature.getOptionalSigner().orElse(null))
                .tokenRandomPartLength(tokenRandomPartLength)
                .scopeFormat(scopesAsSpaceSeparatedString ? ScopeFormat.SPACE_SEPARATED_STRING : ScopeFormat.STRING_ARRAY)
                .expiresIn(Duration.ofSeconds(accessTokenExpiresIn))
                .notValidBeforeSkew(Duration.ofSeconds(notValidBeforeSkew))
                .build();
    }

    // Always returns a present value, unlike OpaqueAccessTokenFormatConfig, which returns empty.
    // Issuer, audience and custom claims go in as stored; distributed claims are converted first.
    @Override
    public Optional<JwtAccessTokenFormatSettings> settings() {
        return Optional.of(new JwtAccessTokenFormatSettings(
                includeSubjectClaim,
                issuer,
                audience,
                distributedClaims(),
                customClaims
        ));
    }

    // An empty list gives Optional.empty() rather than an empty DistributedClaims. Otherwise each
    // config becomes one DistributedClaim with its claim names and endpoint URL, in list order, so
    // two configs yield a DistributedClaims holding two entries.
    private Optional<DistributedClaims> distributedClaims() {
        if (distributedClaims.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new DistributedClaims(distributedClaims.stream().map(c -> new DistributedClaim(c.getClaimNames(), c.getEndpointUrl())).collect(Collectors.toList())));
    }
}
