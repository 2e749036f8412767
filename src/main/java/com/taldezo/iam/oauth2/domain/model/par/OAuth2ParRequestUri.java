/*
 * Wraps a request URI as its ASCII string form. toString returns that bare string.
 */
package com.taldezo.iam.oauth2.domain.model.par;

import java.net.URI;

public record OAuth2ParRequestUri(String requestUri) {

  public OAuth2ParRequestUri(URI requestUri) {
    this(requestUri.toASCIIString());
  }
  @Override
  public String toString() {
    return requestUri;
  }
}
