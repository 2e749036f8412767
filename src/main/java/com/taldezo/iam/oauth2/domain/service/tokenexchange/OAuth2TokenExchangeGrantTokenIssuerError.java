/*
 * Error value holding a description; the static factory wraps the given message unchanged.
 */
package com.taldezo.iam.oauth2.domain.service.tokenexchange;

public record OAuth2TokenExchangeGrantTokenIssuerError(String description) {

  public static OAuth2TokenExchangeGrantTokenIssuerError tokenExchangeGrantIssuerError(
      String message) {
    return new OAuth2TokenExchangeGrantTokenIssuerError(message);
  }
}
