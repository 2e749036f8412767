/*
 * Wraps a Nimbus JWTClaimsSet, built from a JSON string or a map, and returns its registered
 * claims as Optionals so that an absent claim never comes back as null. Both factories turn a
 * Nimbus ParseException into a ViolationException. Date claims are converted from Date to Instant.
 */
package com.taldezo.iam.common.domain.model.jwt;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Represents a JWT claim set.
 */
public class JwtClaimsSet {

    private final JWTClaimsSet claimSet;

    /**
     * Parses a JSON object string. Malformed input raises a ViolationException that keeps the
     * parse error as its cause.
     */
    public static JwtClaimsSet of(String claimSet) {
        try {
            return new JwtClaimsSet(JWTClaimsSet.parse(claimSet));
        } catch (ParseException e) {
            throw new ViolationException("Failed to create claim set", e);
        }
    }

    /**
     * JsonWebSignatureToken.claimsSet calls this with the decoded payload map. A parse failure is
     * reported the same way as in of.
     */
    public static JwtClaimsSet fromMap(Map<String, Object> claims) {
        try {
            return new JwtClaimsSet(JWTClaimsSet.parse(claims));
        } catch (ParseException e) {
            throw new ViolationException("Failed to create claim set", e);
        }
    }

    public String toJsonString() {
        return JSONObjectUtils.toJSONString(claimSet.toJSONObject());
    }

    /**
     * Returns any claim by name, custom claims included. The value keeps the type Nimbus gave it,
     * so the caller has to cast it.
     */
    public Optional<Object> claim(String name) {
        return Optional.ofNullable(claimSet.getClaim(name));
    }

    public Optional<String> issuer() {
        return Optional.ofNullable(claimSet.getIssuer());
    }

    public Optional<String> subject() {
        return Optional.ofNullable(claimSet.getSubject());
    }

    public Optional<List<String>> audience() {
        return Optional.ofNullable(claimSet.getAudience());
    }

    public Optional<String> jwtId() {
        return Optional.ofNullable(claimSet.getJWTID());
    }

    /**
     * Unlike the other accessors, this one returns the Nimbus map directly rather than an
     * Optional.
     */
    public Map<String, Object> claims() {
        return claimSet.getClaims();
    }

    public Optional<Instant> notBeforeTime() {
        return Optional.ofNullable(claimSet.getNotBeforeTime()).map(Date::toInstant);
    }

    public Optional<Instant> expirationTime() {
        return Optional.ofNullable(claimSet.getExpirationTime()).map(Date::toInstant);
    }

    /**
     * Reads a numeric-date claim. A value that Nimbus cannot read as a date gives an empty
     * Optional instead of an exception, so an empty result means the claim is either missing or
     * malformed.
     */
    public Optional<Instant> claimAsInstant(String name) {
        try {
            return Optional.ofNullable(claimSet.getDateClaim(name)).map(Date::toInstant);
        } catch (ParseException e) {
            return Optional.empty();
        }
    }

    public Optional<Instant> issueTime() {
        return Optional.ofNullable(claimSet.getIssueTime()).map(Date::toInstant);
    }

    @SuppressFBWarnings(justification = "generated code")
    private JwtClaimsSet(JWTClaimsSet claimSet) {
        this.claimSet = claimSet;
    }

}
