/*
 * Assembles ID token claims up front and holds them until sign or unsigned turns them into an
 * IdToken. Two entry points feed the private tokenBuilder. One is a Lombok-generated builder over
 * explicit fields; the other is buildFromTokenData, which derives subject, audience and the
 * remaining values from token data. tokenBuilder sets the standard claims first and then the
 * custom map. It then lets IDTokenClaimsSet validate the result before adding authentication time,
 * session ID, nonce and ACR. Both output paths reparse the serialized token through IdToken.of, so
 * the returned object wraps the exact string produced.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignerException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.PlainHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.claims.SessionID;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

/**
 * Builder for building an ID Token
 */
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class IdTokenBuilder {

    /**
     * Handed on to each IdToken created here, which uses it for validation logging.
     */
    private final ELogger logger;

    /**
     * The final claims, already checked as an ID token claim set in tokenBuilder.
     */
    private final JWTClaimsSet claims;


    /**
     * Checked exception for claim validation and signing failures; a missing sub claim in token
     * data surfaces instead as the unchecked ViolationException.
     */
    public static class IdTokenException extends Exception {

        public IdTokenException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Build an ID token from the given parameters.
     *
     * @param logger                  The logger.
     * @param issuer                  The issuer.
     * @param subject                 The subject.
     * @param audience                The audience.
     * @param expirationTime          The expiration time.
     * @param issueTime               The issue time.
     * @param authenticationTime      The authentication time.
     * @param nonce                   The nonce value.
     * @param acrValue                The ACR value.
     * @param oidcUserAgentSessionId  The OIDC user agent session ID.
     * @param jwtId                   The JWT ID.
     * @param claims                  The claims.
     * @return The ID token.
     * @throws IdTokenException If an error occurs.
     */
    @Builder
    private static IdTokenBuilder build(@NonNull ELogger logger,
                                        @NonNull String issuer,
                                        @NonNull String subject,
                                        @NonNull String audience,
                                        @NonNull Date expirationTime,
                                        @NonNull Date issueTime,
                                        Date authenticationTime,
                                        String nonce,
                                        String acrValue,
                                        String oidcUserAgentSessionId,
                                        String jwtId,
                                        @NonNull @Singular Map<String, Object> claims) throws IdTokenException {

        // Lombok's @Builder makes a generated builder call this method, and @Singular lets claims
        // be added one entry at a time. Nullable optional values become Optionals here, while
        // authenticationTime stays nullable and goes straight to IDTokenClaimsSet.
        return tokenBuilder(logger,
                issuer,
                subject,
                audience,
                expirationTime,
                issueTime,
                authenticationTime,
                Optional.ofNullable(nonce),
                Optional.ofNullable(acrValue),
                Optional.ofNullable(oidcUserAgentSessionId),
                Optional.ofNullable(jwtId),
                claims
        );
    }

    /**
     * Build an ID token from the given token data.
     *
     * @param logger          The logger.
     * @param issuer          The issuer.
     * @param tokenData       The token data.
     * @param claimOverrides  The custom claims; the token data claims are added to this map.
     * @return The ID token.
     * @throws IdTokenException If an error occurs.
     */
    public static IdTokenBuilder buildFromTokenData(@NonNull ELogger logger,
                                                    @NonNull String issuer,
                                                    @NonNull OpenIdConnectIdTokenData tokenData,
                                                    @NonNull Map<String, Object> claimOverrides) throws IdTokenException {


        // Writes every token-data claim into the caller's map, replacing same-named overrides; for
        // example, an override email=a and a token claim email=b leave email=b. The map must
        // therefore be mutable, and the caller sees the change.
        tokenData.getClaims().forEach(claim -> {
            var claimValue = claim.value().toJSONSerializable();
            claimOverrides.put(claim.name(), claimValue);
        });

        // The subject is the first claim named sub, stringified; the audience is the client ID,
        // the issue time is now, and no JWT ID is set. Without a sub claim, a ViolationException
        // is thrown after the map was already filled and before tokenBuilder runs.
        return tokenBuilder(
                logger,
                issuer,
                tokenData.getClaims().stream()
                        .filter(claim -> "sub".equals(claim.name()))
                        .map(claim -> claim.value().toJSONSerializable())
                        .map(Object::toString)
                        .findFirst()
                        .orElseThrow(() -> new ViolationException("No 'sub' claim found in claims")),
                tokenData.getClientId().id(),
                tokenData.getExpiration(),
                new Date(),
                tokenData.getUserAuthenticationDate(),
                tokenData.getNonce(),
                tokenData.getAcr().map(OpenIdConnectAcrValue::name),
                tokenData.getOidcUserAgentSessionId().map(OidcUserAgentSessionId::id),
                Optional.empty(),
                claimOverrides
        );

    }

    private static IdTokenBuilder tokenBuilder(@NonNull ELogger logger,
                                               @NonNull String issuer,
                                               @NonNull String subject,
                                               @NonNull String audience,
                                               @NonNull Date expirationTime,
                                               @NonNull Date issueTime,
                                               Date authenticationTime,
                                               Optional<String> nonce,
                                               Optional<String> acrValue,
                                               Optional<String> oidcUserAgentSessionId,
                                               Optional<String> jwtId,
                                               @NonNull Map<String, Object> claims) throws IdTokenException {
        try {
            var claimsSetBuilder = new JWTClaimsSet.Builder();

            // The standard claims are set before the custom map is applied, so a map entry with
            // the same name, such as iss or sub, replaces the value set here.
            claimsSetBuilder.issuer(issuer);
            claimsSetBuilder.subject(subject);
            claimsSetBuilder.expirationTime(expirationTime);
            claimsSetBuilder.audience(audience);
            claimsSetBuilder.issueTime(issueTime);

            // Blank or whitespace-only IDs are dropped rather than written as an empty jti; the
            // same filter applies to the session ID, nonce and ACR below.
            jwtId
                    .filter(StringUtils::isNotBlank)
                    .ifPresent(claimsSetBuilder::jwtID);

            for (var entry : claims.entrySet()) {
                claimsSetBuilder.claim(entry.getKey(), entry.getValue());
            }

            // The IDTokenClaimsSet constructor throws ParseException when required ID token claims
            // are missing, and the catch below turns that into IdTokenException.
            var claimsSet = new IDTokenClaimsSet(
                    claimsSetBuilder.build()
            );

            // These setters run after the custom claims, so auth_time, sid, nonce and acr values
            // given here replace map entries of the same name.
            claimsSet.setAuthenticationTime(authenticationTime);

            oidcUserAgentSessionId
                    .filter(StringUtils::isNotBlank)
                    .map(SessionID::new)
                    .ifPresent(claimsSet::setSessionID);

            nonce
                    .filter(StringUtils::isNotBlank)
                    .map(Nonce::new)
                    .ifPresent(claimsSet::setNonce);

            acrValue
                    .filter(StringUtils::isNotBlank)
                    .map(ACR::new)
                    .ifPresent(claimsSet::setACR);

            // toJWTClaimsSet yields the Nimbus claims set that sign and unsigned later serialize.
            return new IdTokenBuilder(logger, claimsSet.toJWTClaimsSet());
        }
        catch (ParseException e) {
            throw new IdTokenException("Invalid claims for ID Token: " + e.getMessage(), e);
        }

    }

    /**
     * The claims reach the signer as their string form wrapped in JwtClaimsSet. The signed string
     * is then reparsed, and a parse failure surfaces as ViolationException rather than
     * IdTokenException.
     */
    public IdToken sign(JwtSigner jwtSigner) throws IdTokenException {
        try {
            return IdToken.of(
                    jwtSigner.sign(JwtClaimsSet.of(claims.toString())).tokenString(),
                    logger
            );
        }
        catch (JwtSignerException e) {
            throw new IdTokenException("Error while signing: ", e);
        }
    }

    /**
     * Produces a plain JWT with typ JWT in its header and no signature, so no key is needed; the
     * serialized form is reparsed through IdToken.of.
     */
    public IdToken unsigned() {
        var header = new PlainHeader.Builder()
                .type(JOSEObjectType.JWT)
                .build();

        var plainJWT = new PlainJWT(header, claims);

        return IdToken.of(plainJWT.serialize(), logger);
    }
}
