/*
 * Accepts any no-authentication payload without checking it. Each call writes an info log entry
 * and wraps the payload into a client authentication.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.noauthentication;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationVerifier;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.NoClientAuthenticationPayload;

import java.util.Optional;

import lombok.NoArgsConstructor;

/**
 * Verifier. Does not verify anything and always returns a client authentication for the payload.
 */
@NoArgsConstructor(access = PRIVATE)
public final class OAuth2NoClientAuthenticationVerifier implements
    OAuth2ClientAuthenticationVerifier<NoClientAuthenticationPayload> {

  /**
   * The only instance, because the constructor is private. OAuth2NoClientAuthentication hands it
   * out through verifier().
   */
  public static final OAuth2NoClientAuthenticationVerifier NO_VERIFIER =
      new OAuth2NoClientAuthenticationVerifier();

  private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2NoClientAuthenticationVerifier.class);

  @Override
  public Optional<OAuth2ClientAuthentication> verify(NoClientAuthenticationPayload authenticationPayload) {
    // Logged on every call, so each unverified request leaves one info entry.
    LOG.info("Not verifying an OAuth2 / OpenId Connect request (no verification configured).");
    // Never empty, so this verifier cannot reject a request.
    return Optional.of(OAuth2ClientAuthentication.clientAuthentication(authenticationPayload));
  }
}
