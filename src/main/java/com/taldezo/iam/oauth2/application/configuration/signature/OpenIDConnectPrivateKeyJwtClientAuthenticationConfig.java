/*
 * Authenticates an OAuth 2 client at a token endpoint with a signed JWT assertion.
 * putClientSecretInRequestData uses the custom audience if set, otherwise the endpoint URI, and
 * calls generateJws. generateJws sets the client ID as issuer and subject, adds a random JWT ID,
 * and takes issue, expiry and not-before times from one instant of the time provider. It signs the
 * claims with the base class's signer and appends the two client assertion parameters to the
 * request. The time provider and nonce generator can be swapped by package-private setters.
 */
package com.taldezo.iam.oauth2.application.configuration.signature;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignerException;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2TokenRequestClientSecretProcessor;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.security.util.crypto.nonce.NonceGenerator;
import com.taldezo.iam.security.util.crypto.nonce.SecureRandomNonceGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.nimbusds.jwt.JWTClaimsSet;

import java.io.File;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Base64;

/**
 * Generates a JWT signed using a pre-configured private key.
 * The OpenID Connect Core specification requires the client to authenticate
 * using the following additional request parameters:
 *  'client_assertion_type' must be 'urn:ietf:params:oauth:client-assertion-type:jwt-bearer'
 *  'client_assertion' which MUST contain a JWT
 *
 * @see <a href="https://openid.net/specs/openid-connect-core-1_0.html#ClientAuthentication">OpenID Connect Core
 * - Client Authentication</a>
 */
@Plugin(
        displayName = "OIDC Private Key JWT Client Authentication",
        description = "Allows clients that have previously registered a public key on the authorization server "
                + "to sign a JWT using the corresponding private key in order to authenticate with the authorization server." +
                "<p/>The JWT is formatted according to the <code>private_key_jwt</code> client authentication "
                + "as specified by the <a target=\"_blank\" "
                + "href=\"https://openid.net/specs/openid-connect-core-1_0.html#ClientAuthentication\">"
                + "OpenID Connect Core Specification</a>."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@NoArgsConstructor
public final class OpenIDConnectPrivateKeyJwtClientAuthenticationConfig
        extends PrivateKeyJwtSignatureConfig implements OAuth2TokenRequestClientSecretProcessor {

    /**
     * Parameter that carries the signed JWT string.
     */
    private static final String CLIENT_ASSERTION_KEY = "client_assertion";
    private static final String CLIENT_ASSERTION_TYPE_KEY = "client_assertion_type";
    /**
     * Fixed assertion type value sent alongside the JWT so the server knows the assertion is a
     * bearer JWT.
     */
    private static final String CLIENT_ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    /**
     * Only null falls back to the token endpoint URI; an empty string is sent as the audience
     * unchanged.
     */
    @StringProperty(
        description = "Custom value used as audience claim (<code>aud</code>) of the JWT. "
                + "According to the <a target=\"_blank\" "
                + "href=\"https://openid.net/specs/openid-connect-core-1_0.html#ClientAuthentication\">"
                + "OpenID Connect Core Specification</a>, the audience SHOULD be the URL of the "
                + "authorization server's token endpoint. "
                + "If not configured, the authorization server's token endpoint URL is used as \"aud\" claim.",
        optional = true,
        exampleValues = {
            "https://iam.example/auth/rest/oauth2/authorization-servers/as/token",
            "https://accounts.google.com/o/oauth2/token",
            "https://login.live.com/oauth20_token.srf"
        }
    )
    private String customAudience;

    /**
     * Added to the issue instant to give exp: issued at 1000 s with 60 gives exp 1060 s. Values
     * set through the builder are stored unchecked, so 0 makes exp equal to the issue time.
     */
    @IntegerProperty(
        displayName = "JWT Validity [s]",
        description = "The duration (in seconds) for which the generated JWT will be accepted "
                + "by the authorization server. Will be used for calculating the <code>exp</code> of "
                + "the JWT.",
        optional = true,
        defaultValue = 60,
        exampleValues = {15, 60, 600},
        minValue = 1
    )
    private int validityDuration;

    /**
     * Subtracted from the issue instant to give nbf: issued at 1000 s with skew 5 gives nbf 995 s.
     */
    @IntegerProperty(
        description = "This claim identifies the time before which the JWT must not be accepted "
                + "for processing. To determine the <code>nbf</code> claim "
                + "value in the JWT, the number of seconds configured in this property are subtracted "
                + "from the JWT issue time. The motivation to set a time in the past is to avoid clock "
                + "synchronization problems with the authorization server.",
        optional = true,
        defaultValue = 5,
        exampleValues = {5, 60, 3600},
        minValue = 0)
    private int validNotBeforeSkew;

    @BooleanProperty(
        displayName = INCLUDE_KID_DISPLAY_NAME,
        description = "<p>If enabled the KID of the public key used to sign a JWT is added to the JWT header. Consumers of the JWT can\n" +
                "use the KID to identify the public key that is verifying the signature.</p>\n" +
                "<p>The KID is ignored by some servers but is usually necessary when the client has multiple keys (or wants to\n" +
                "rotate them) or when the authorization server needs to look up the corresponding public key on the client's\n" +
                "JWKS endpoint.</p>\n" +
                "<p>This property's testlet displays the KID that is included in the JWT header if the property is enabled.</p>\n",
        optional = true,
        defaultValue = "true"
    )
    @TestletProperty(
            buttonToolTip = "Displays the KID of the public key used to sign JWTs with this signer.",
            testletClass = OAuth2KidTestlet.class
    )
    private boolean includeKid;

    /** Display name of {@link #includeKid}. */
    public static final String INCLUDE_KID_DISPLAY_NAME = "Include KID";
    /**
     * Must equal the name of the includeKid field; OAuth2KidTestlet reads the property under this
     * key.
     */
    public static final String INCLUDE_KID_FIELD = "includeKid";

    /**
     * Supplies the bytes for each token's JWT ID; tests replace it through setNonceGenerator.
     */
    private NonceGenerator nonceGenerator = new SecureRandomNonceGenerator();

    /**
     * The single source of "now" for all three token times; tests replace it through
     * setTimeProvider.
     */
    private TimeProvider timeProvider = new RealTimeProvider();

    /**
     * The keystore settings go to the base config; the remaining four values are kept here and
     * read for each generated token.
     */
    @Builder
    public OpenIDConnectPrivateKeyJwtClientAuthenticationConfig(Algorithm algorithm, File keystoreFile, String keystorePassword,
            String signingKeyAlias, String signingKeyPassword, String customAudience, int validityDuration, int validNotBeforeSkew, boolean includeKid) {
        super(algorithm, keystoreFile, keystorePassword, signingKeyAlias, signingKeyPassword);
        this.customAudience = customAudience;
        this.validityDuration = validityDuration;
        this.validNotBeforeSkew = validNotBeforeSkew;
        this.includeKid = includeKid;
    }

    /**
     * Returns this so that calls can be chained after construction.
     */
    @VisibleForTesting
    OpenIDConnectPrivateKeyJwtClientAuthenticationConfig setTimeProvider(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
        return this;
    }

    @VisibleForTesting
    OpenIDConnectPrivateKeyJwtClientAuthenticationConfig setNonceGenerator(NonceGenerator nonceGenerator) {
        this.nonceGenerator = nonceGenerator;
        return this;
    }

    /**
     * Returns the configured flag, unlike the access-token signature, which always returns true.
     */
    @Override
    protected boolean isIncludeKid() {
        return includeKid;
    }

    @Override
    public void putClientSecretInRequestData(URI baseUri, List<HttpRequestParameter> params, List<HttpRequestHeader> headers,
                                             OAuth2ClientSideCredentials clientCredentials) {
        // The URI is taken in ASCII form, so non-ASCII characters are percent-encoded in the aud
        // claim.
        String audience = Optional.ofNullable(customAudience).orElse(baseUri.toASCIIString());
        // A new token is generated on every call, so each request gets its own JWT ID and
        // timestamps.
        JsonWebSignatureToken signedToken = generateJws(clientCredentials.clientId().id(), audience);
        // The caller's parameter list is modified in place; the header list and credentials other
        // than the client ID are not used.
        params.add(HttpRequestParameter.httpRequestParameter(CLIENT_ASSERTION_TYPE_KEY, CLIENT_ASSERTION_TYPE));
        params.add(HttpRequestParameter.httpRequestParameter(CLIENT_ASSERTION_KEY, signedToken.tokenString()));
    }

    @Override
    public ClientAuthenticationMethod clientAuthenticationMethod() {
        return KnownClientAuthenticationMethod.PRIVATE_KEY_JWT;
    }

    private JsonWebSignatureToken generateJws(String clientId, String audience) {
        // Reading the clock once keeps iat, exp and nbf consistent with each other.
        Instant now = timeProvider.getCurrentInstant();
        Date createdAt = Date.from(now);
        Date expiresAt = Date.from(now.plusSeconds(validityDuration));
        Date validNotBefore = Date.from(now.minusSeconds(validNotBeforeSkew));

        JWTClaimsSet.Builder claimSetBuilder = new JWTClaimsSet.Builder();

        JWTClaimsSet claimsSet = claimSetBuilder
                .issuer(clientId)
                .subject(clientId)
                .audience(audience)
                .jwtID(Base64.encodeBase64String(nonceGenerator.generateNonce()))
                .expirationTime(expiresAt)
                .issueTime(createdAt)
                .notBeforeTime(validNotBefore)
                .build();

        try {
            // The claims are serialized to JSON with toString before signing. Because generateJws
            // declares no checked exception, the wrapping FailureException is unchecked and
            // reaches the caller of putClientSecretInRequestData.
            return getSigner().sign(JwtClaimsSet.of(claimsSet.toString()));
        } catch (JwtSignerException e) {
            throw new FailureException("Failed to sign the jwt used for authenticating the OAuth 2 Client.", e);
        }
    }
}
