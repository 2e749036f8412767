/*
 * Parses every request into the single shared no-authentication payload without reading the
 * request, so parsing can never fail or return empty.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.noauthentication;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.NoClientAuthenticationPayload;

import java.util.Optional;

import lombok.NoArgsConstructor;

/**
 * Parser. Will always return a default {@link NoClientAuthenticationPayload#NO_AUTHENTICATION_PAYLOAD}.
 */
@NoArgsConstructor(access = PRIVATE)
public final class OAuth2NoClientAuthenticationParser implements
    OAuth2ClientAuthenticationParser<NoClientAuthenticationPayload> {

  /**
   * The only instance, because the constructor is private. OAuth2NoClientAuthentication hands it
   * out.
   */
  public static final OAuth2NoClientAuthenticationParser NO_AUTHENTICATION_PARSER =
      new OAuth2NoClientAuthenticationParser();

  @Override
  public Optional<NoClientAuthenticationPayload> parse(OAuth2HttpRequest request) {
    return Optional.of(NoClientAuthenticationPayload.NO_AUTHENTICATION_PAYLOAD);
  }

}
