/*
 * Describes the JSON shape of a JWK set response for the API documentation. The response holds a
 * non-null keys list. The any-getter spreads each entry's map as that key object's own properties
 * instead of nesting them under "jwk".
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.documentation;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
@Schema(description = "Set of JWKs as defined in <a href=\"https://tools.ietf.org/html/rfc7517\">RFC 7517</a>")
public class JwksResponseData {

  @NotNull
  private List<JwkResponseData> keys;

  @Data
  @Schema(ref = "#/components/schemas/OAuth2JwkResponseDataOverride")
  public static class JwkResponseData {

    private Map<String, Object> jwk;

    @JsonAnyGetter
    public Map<String, Object> getJwk() {
      return jwk;
    }
  }
}
