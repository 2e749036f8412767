package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.PlainObject;

import java.text.ParseException;
import java.time.Instant;
import java.util.Optional;

/**
 * Helper to extract the claims from a {@link String token} that has been signed or not.
 */
public final class SignedOrUnsignedJwtClaims {

  private static final ELogger LOG = ELoggerFactory.getLogger(SignedOrUnsignedJwtClaims.class);

  /**
   * The claim set that may have been retrieved from the JWT token.
   */
  private final Optional<JwtClaimsSet> claimSet;

  private SignedOrUnsignedJwtClaims(Optional<JwtClaimsSet> claimSet) {
    this.claimSet = claimSet;
  }

  /**
   * Creates a new claim set from the JSON Web Token.
   * If possible, the token is considered as a <em>Signed</em> one first, and an <em>Unsigned</em> one secondly.
   *
   * @param tokenString The JSON token string.
   * @return The claim set that has been retrieved or not.
   */
  public static SignedOrUnsignedJwtClaims signedOrUnsignedJwtClaims(String tokenString) {
    // The plain parse runs only when the signed parse yields nothing, because Optional.or is lazy.
    // If neither parse succeeds, claims is empty and isEmpty() returns true.
    Optional<JwtClaimsSet> claims = JsonWebSignatureToken.parse(tokenString)
        .map(JsonWebSignatureToken::claimsSet)
        .or(() -> claimsFromPlainJwt(tokenString));

    return new SignedOrUnsignedJwtClaims(claims);
  }

  /**
   * Gets the JSON Web Token's claim set.
   *
   * @return The token's claim set.
   */
  public Optional<JwtClaimsSet> getClaimSet() {
    return claimSet;
  }

  private static Optional<JwtClaimsSet> claimsFromPlainJwt(String s) {
    return parsePlain(s)
        .map(JOSEObject::getPayload)
        .map(Payload::toJSONObject)
        .map(JwtClaimsSet::fromMap);
  }

  private static Optional<PlainObject> parsePlain(String s) {
    try {
      // This method is reached only after the signed parse has produced nothing, so the message is
      // logged before trying. A ParseException means the token is in neither form and simply
      // yields empty.
      LOG.debug("Could not parse as signed JWT, trying to parse as unsigned JWT");
      return Optional.of(PlainObject.parse(s));
    } catch (ParseException e) {
      return Optional.empty();
    }
  }

  /**
   * Checks if the token's nbf and exp claims validate the token at some given time.
   *
   * @param instant the time validate the claims
   * @return {@code true} if the token is already active and hasn't expired yet
   */
  public boolean isValidAt(Instant instant) {
    // Both bounds are strict: at an instant equal to nbf, or equal to exp, this returns false. A
    // missing nbf or exp leaves that side open. With no claim set at all, the method returns true.
    return getNotBeforeTime().map(instant::isAfter).orElse(true) &&
        getExpirationTime().map(instant::isBefore).orElse(true);
  }

  /**
   * Reads the {@code iss} claim from the internal claims set.
   *
   * @return The {@code iss} value. Empty if there were no {@code iss} claim in the claims set.
   */
  public Optional<String> getIssuer() {
    return claimSet.flatMap(JwtClaimsSet::issuer);
  }

  /**
   * Reads the {@code sub} claim from the internal claims set.
   *
   * @return The {@code sub} value. Empty if there were no {@code sub} claim in the claims set.
   */
  public Optional<String> getSubject() {
    return claimSet.flatMap(JwtClaimsSet::subject);
  }

  private Optional<Instant> getNotBeforeTime() {
    return claimSet.flatMap(JwtClaimsSet::notBeforeTime);
  }

  private Optional<Instant> getExpirationTime() {
    return claimSet.flatMap(JwtClaimsSet::expirationTime);
  }

  /**
   * Checks if the token has provided a claim set or not.
   * <p>
   * Note: a claim set could be completely empty.
   * </p>
   *
   * @return {@code true} if the token has not provided a claim set, otherwise {@code false}.
   */
  public boolean isEmpty() {
    return claimSet.isEmpty();
  }
}
