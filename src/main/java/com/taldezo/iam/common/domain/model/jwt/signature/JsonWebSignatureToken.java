package com.taldezo.iam.common.domain.model.jwt.signature;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.SignedJWT;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.ParseException;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Represents a signed JWT, a so-called JWS token.
 * <p>
 * The main purpose of this class is to have a strong typed representation of the provided token string.
 * It is possible to check whether the token has the correct structure by checking if the token string
 * can be parsed.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public class JsonWebSignatureToken {

  @NonNull
  private final SignedJWT signedJWT;

  // Parsing is the only structural check here; the signature is not verified.
  public JsonWebSignatureToken(String tokenString) throws ParseException {
    signedJWT = SignedJWT.parse(tokenString);
  }

  /**
   * Try to parse provided String as JWS token.
   *
   * @param tokenString String representation of signed JWT
   * @return optional signed JWT object
   */
  public static Optional<JsonWebSignatureToken> parse(String tokenString) {
      // Unparsable input yields empty instead of an exception.
      try {
        return Optional.of(new JsonWebSignatureToken(tokenString));
      } catch (ParseException e) {
        return Optional.empty();
      }
    }

  /**
   * Parse provided String as JWS token. If parsing fails, a {@link ViolationException} is thrown.
   *
   * @param tokenString String representation of signed JWT
   * @return signed JWT object
   */
  public static JsonWebSignatureToken of(String tokenString) {
      try {
        return new JsonWebSignatureToken(tokenString);
      } catch (ParseException e) {
        throw new ViolationException("Failed to create signed JWT", e);
      }
    }

  /**
   * @return the string representation of this token
   */
  public String tokenString() {
    return signedJWT.serialize();
  }

  /**
   * @return the header of the JWT
   */
  public Header header() {
    JWSHeader header = signedJWT.getHeader();
    // A parsed JWS header carries an algorithm. Key id and type may be absent, and then become
    // empty.
    return new Header(
        header.getAlgorithm().getName(),
        Optional.ofNullable(header.getKeyID()).map(KeyId::new),
        Optional.ofNullable(header.getType())
            .map(JOSEObjectType::getType)
            .map(Header.Type::new));
    }

  /**
   * @return the claims set of the JWT
   */
  public JwtClaimsSet claimsSet() {
    // The payload's JSON-object form is null when the payload is not a JSON object. That case and
    // an unparsable claim set both end in ViolationException.
    return Optional.ofNullable(signedJWT.getPayload().toJSONObject())
        .map(JwtClaimsSet::fromMap)
        .orElseThrow(() -> new ViolationException("JWT payload is missing or could not be parsed"));
    }

  public record Header(
      String algorithmName,
      Optional<KeyId> keyId,
      Optional<Header.Type> type
  ) {

    /**
     * Recheck the algorithm if it is part of all supported algorithms. Should this not be the case,
     * a {@link ViolationException} is thrown.
     *
     * @return algorithm if it was supported
     */
    public JwsAlgorithm getValidatedAlgorithm() {
      // Matching is exact and case-sensitive against the enum constant names, so an alg such as
      // "none" or any unlisted algorithm is rejected.
      return JwsAlgorithm.JWS_ALGORITHMS.stream()
            .filter(alg -> alg.name().equals(algorithmName))
            .findFirst()
            .orElseThrow(() -> new ViolationException("Unsupported algorithm found: " + algorithmName));
      }

    public record Type(
        String type
    ) {

      /**
       * Header types compare by their string, so this matches any Type built from "JWT".
       */
      public static final Type JWT = new Type("JWT");

    }

  }

}
