/*
 * Keeps ID token and access token claims as maps from claim name to a JSON-ready value.
 * sessionClaims builds these maps from claim lists, and asJsonString writes both maps under fixed
 * keys in one JSON object. toClaims turns a stored map back into claims.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Holds snapshots of ID token and access token claims to store them in the session.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2SessionClaims {

  /**
   * Defaults to an empty immutable map, which noClaims relies on through the no-argument
   * constructor.
   */
  private Map<String, Object> idTokenSnapshot = Map.of();

  private Map<String, Object> accessTokenSnapshot = Map.of();

  public static OAuth2SessionClaims sessionClaims(
      List<Claim<?>> idTokenClaims, List<Claim<?>> accessTokenClaims) {
    return new OAuth2SessionClaims(serializeClaims(idTokenClaims), serializeClaims(accessTokenClaims));
  }

  public static OAuth2SessionClaims noClaims() {
    return new OAuth2SessionClaims();
  }

  public String asJsonString() {
    Map<String, Map<String, Object>> tokenContainer = new HashMap<>();
    tokenContainer.put("idTokenSnapshot", idTokenSnapshot);
    tokenContainer.put("accessTokenSnapshot", accessTokenSnapshot);
    return JsonCoding.toJson(tokenContainer);
  }

  public static List<Claim<?>> toClaims(Map<String, Object> snapshot) {
    return snapshot.entrySet().stream()
        .<Claim<?>>map(
            entry ->
                new Claim<ClaimValue>() {

                  @Override
                  public String name() {
                    return entry.getKey();
                  }

                  @Override
                  public ClaimValue value() {
                    // The method reference serves as the ClaimValue, so its single method returns
                    // the stored value unchanged rather than serializing it again.
                    return entry::getValue;
                  }
                })
        .toList();
  }

  private static Map<String, Object> serializeClaims(List<Claim<?>> claims) {
    // Collectors.toMap throws IllegalStateException when two claims share a name and
    // NullPointerException when a serialized value is null.
    return claims.stream()
        .collect(Collectors.toMap(Claim::name, claim -> claim.value().toJSONSerializable()));
  }
}
