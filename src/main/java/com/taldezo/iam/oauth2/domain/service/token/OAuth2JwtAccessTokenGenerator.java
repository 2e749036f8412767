/*
 * Builds an OAuth 2.0 access token as a JWT from the request's claims, scopes, generation date and
 * optional binding, signs it when a signer was supplied or serializes it unsecured otherwise, and
 * parses the result into a raw access token. Lifetime, skew, scope format and random-part length
 * are fixed at construction, so one instance gives every token the same shape.
 */
package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignerException;
import com.taldezo.iam.oauth2.domain.model.claims.ScopeFormat;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2JwtAccessToken;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.PlainHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import lombok.Builder;
import lombok.NonNull;

/**
 * Generates new {@link RawOAuth2JwtAccessToken}s.
 */
public final class OAuth2JwtAccessTokenGenerator extends OAuth2TokenGenerator
{
    static final String RANDOM_CLAIM = "random";
    static final String SCOPE_CLAIM = "scope";
    static final String CONFIRMATION_CLAIM = "cnf";

    /**
     * Wrapped at construction so it is never null; emptiness selects the unsigned path.
     */
    @NonNull private final Optional<JwtSigner> signer;
    private final int tokenRandomPartLength;
    @NonNull private final ScopeFormat scopeFormat;
    @NonNull private final Duration expiresIn;
    @NonNull private final Duration notValidBeforeSkew;

    /**
     * Creates a new {@link OAuth2JwtAccessTokenGenerator} instance.
     *
     * @param random                supplier used for random generation, maybe null
     * @param signer                {@link JwtSigner} if the JWT is to be signed or null
     * @param tokenRandomPartLength length of the random part of the access token
     * @param scopeFormat           the format in which the scopes should be included in the token
     * @param expiresIn             the lifetime of the access token
     * @param notValidBeforeSkew    the allowed clock skew used to set the nbf claim
     */
    @Builder
    public OAuth2JwtAccessTokenGenerator(@Nullable Random random, @Nullable JwtSigner signer,
        @NonNull Integer tokenRandomPartLength, @NonNull ScopeFormat scopeFormat, @NonNull Duration expiresIn,
        @NonNull Duration notValidBeforeSkew)
    {
        super(random);
        this.signer = Optional.ofNullable(signer);
        this.tokenRandomPartLength = tokenRandomPartLength;
        this.scopeFormat = scopeFormat;
        this.expiresIn = expiresIn;
        this.notValidBeforeSkew = notValidBeforeSkew;
    }

    @Override
    public RawOAuth2Token generateToken(TokenGeneratorData tokenInfo)
    {
        JWTClaimsSet.Builder jwtClaimsSet = new JWTClaimsSet.Builder();
        // Caller claims go in first; the builder keeps the last value for each name, so the
        // identifier, random, scope, time and confirmation claims set afterwards replace any
        // caller claim of the same name.
        tokenInfo.getClaims().forEach(claim -> jwtClaimsSet.claim(claim.name(), claim.value().toJSONSerializable()));
        jwtClaimsSet.jwtID(generateKey().getValue());
        jwtClaimsSet.claim(RANDOM_CLAIM, generateWafSafeRandomString(tokenRandomPartLength));
        jwtClaimsSet.claim(SCOPE_CLAIM, scopeFormat.getScopeClaimValue(tokenInfo.getScopes()));
        addTimestampClaims(jwtClaimsSet, tokenInfo.getGenerationDate());
        addTokenBinding(tokenInfo, jwtClaimsSet);
        return RawOAuth2JwtAccessToken.parseToken(signed(jwtClaimsSet));
    }

    private void addTimestampClaims(JWTClaimsSet.Builder jwtClaimsSet, Date generationDate)
    {
        jwtClaimsSet.issueTime(generationDate);
        // The not-before time is set back by the skew so validators whose clocks run slightly
        // behind accept the token at once; generated at 12:00:00 with a 30 second skew, it gets
        // 11:59:30.
        jwtClaimsSet.notBeforeTime(Date.from(generationDate.toInstant().minus(notValidBeforeSkew)));
        // A zero or negative lifetime leaves out the expiry claim entirely; a one hour lifetime
        // from 12:00:00 gives 13:00:00.
        if (!expiresIn.isZero() && !expiresIn.isNegative())
        {
            jwtClaimsSet.expirationTime(Date.from(generationDate.toInstant().plus(expiresIn)));
        }
    }

    private String signed(JWTClaimsSet.Builder jwtClaimsSetBuilder)
    {
        try
        {
            if (signer.isPresent())
            {
                // The built claims are rendered to their JSON string and read back as the
                // project's own claims set, the type the signer accepts.
                JwtClaimsSet jwtClaimsSet = JwtClaimsSet.of(jwtClaimsSetBuilder.build().toString());
                return signer.get().sign(jwtClaimsSet).tokenString();
            }
            else
            {
                // No signer configured: create an unsecured JWT (algorithm "none")
                PlainHeader header = new PlainHeader.Builder().type(JOSEObjectType.JWT).build();
                PlainJWT plainJWT = new PlainJWT(header, jwtClaimsSetBuilder.build());
                return plainJWT.serialize();
            }
        }
        catch (JwtSignerException e)
        {
            // Signing failures are rethrown unchecked so generateToken declares no checked
            // exception.
            throw new FailureException(e);
        }
    }

    private static void addTokenBinding(TokenGeneratorData tokenInfo, JWTClaimsSet.Builder jwtClaimsSet)
    {
        // The confirmation claim is a one-entry object keyed by the binding method and holding its
        // proof, matching what the certificate token binder produces.
        tokenInfo.getBinding().ifPresent(
            binding -> jwtClaimsSet.claim(CONFIRMATION_CLAIM, Map.of(binding.getMethod(), binding.getProof())));
    }
}
