package com.taldezo.iam.oauth2.domain.model.token;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.Payload;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.ParseException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * This represent the JWT access token <em>as returned to the client</em> from the token endpoint (i.e., within 
 * the {@code access_token} parameter of the JSON response).
 */
public final class RawOAuth2JwtAccessToken implements RawOAuth2Token {

    private static final String JTI_CLAIM = "jti";

    private final JOSEObject joseObject;

    /**
     * Re-creates a {@code RawOAuth2JwtAccessToken} from its serialized string. The string must be a valid JOSE
     * object whose payload contains a non-blank {@code jti} claim.
     * 
     * @param tokenString The serialized representation of the JWT access token.
     * @return A {@link RawOAuth2JwtAccessToken} instance.
     * 
     * @throws IllegalArgumentException if {@code tokenString} is not parsable into a valid JWT access token.
     */
    public static RawOAuth2JwtAccessToken parseToken(String tokenString) {
        Optional<JOSEObject> joseObject = toJOSEObject(tokenString);
        // A parse failure and a missing, blank or non-string jti all end in the same
        // IllegalArgumentException.
        if (joseObject.map(RawOAuth2JwtAccessToken::isValid).orElse(false)) {
            return new RawOAuth2JwtAccessToken(joseObject.get());
        } else {
            throw new IllegalArgumentException("Not a JWT Token.");
        }
    }

    /**
     * Check the validity of the provided {@code tokenString}, parameter, thus confirm that it can be returned by
     * {@link #toTokenString()} on a {@link RawOAuth2JwtAccessToken} object.<br>
     * In case the consumer just need to validate the argument, with no intention to use the result, this method 
     * should be preferred over {@link #parseToken(String)}.
     * 
     * @param tokenString The serialized representation of the JWT access token.
     * @return {@code true} if the sting is a valid representation of a JWT access token.
     */
    public static boolean isValidToken(String tokenString) {
        return toJOSEObject(tokenString).map(RawOAuth2JwtAccessToken::isValid).orElse(false);
    }

    private static Optional<JOSEObject> toJOSEObject(String tokenString) {
        // A null string counts as invalid, so callers get a false result or
        // IllegalArgumentException rather than a NullPointerException.
        if (tokenString == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(JOSEObject.parse(tokenString));
        } catch (ParseException parseException) {
            return Optional.empty();
        }
    }

    private static boolean isValid(JOSEObject joseObject) {
        // A blank jti, such as "  ", is rejected just like a missing one.
        return jtiClaim(joseObject).filter(StringUtils::isNotBlank).isPresent();
    }

    private static Optional<String> jtiClaim(JOSEObject joseObject) {
        // A jti that is not a JSON string, for example a number, is filtered out rather than
        // converted, so it counts as absent.
        return Optional.ofNullable(joseObject)
                       .map(JOSEObject::getPayload)
                       .map(Payload::toJSONObject)
                       .flatMap(jsonObject -> Optional.ofNullable(jsonObject.get(JTI_CLAIM)))
                       .filter(String.class::isInstance)
                       .map(String.class::cast);
    }

    @Override
    public OAuth2TokenKey getTokenKey() {
        // This cannot throw, because the private constructor is only reached from parseToken after
        // isValid has confirmed the jti.
        return OAuth2TokenKey.tokenKey(jtiClaim(joseObject).orElseThrow());
    }

    @Override
    public String getSecretTokenString() {
        // A JWT has no separate secret part, so the whole parsed string is the secret; it is the
        // same value that toTokenString returns.
        return joseObject.getParsedString();
    }

    @Override
    public String toTokenString() {
        return joseObject.getParsedString();
    }

    @Override
    public String toString() {
        return toTokenString();
    }

    @SuppressFBWarnings(justification = "generated code")
    private RawOAuth2JwtAccessToken(JOSEObject joseObject) {
        this.joseObject = joseObject;
    }

}
