package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header;

import static jakarta.ws.rs.core.HttpHeaders.AUTHORIZATION;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** Contains the authentication parameters which will be added to a REST request to Futurae. */
@EqualsAndHashCode
@ToString
@Getter
public final class FuturaeAuthenticationHeaders {

  private static final String FT_DATE_HEADER_NAME = "FT-Date";

  private final Map<String, String> headers;

  /**
   * @param ftDateValue the authentication timestamp header value used for authentication
   * @param authorizationValue the authentication header value sent to Futurae
   */
  public FuturaeAuthenticationHeaders(String ftDateValue, String authorizationValue) {
    // Map.of makes the map immutable and throws on a null value. authorizationValue must come
    // without the "Basic " prefix, which is added here and included in getAuthorization().
    headers = Map.of(
        FT_DATE_HEADER_NAME, ftDateValue,
        AUTHORIZATION, String.format("Basic %s", authorizationValue));
  }

  public String getFtDate() {
    return headers.get(FT_DATE_HEADER_NAME);
  }

  public String getAuthorization() {
    return headers.get(AUTHORIZATION);
  }
}
