/*
 * Provides client authentication for clients that present no credentials. It advertises only the
 * NONE method. Its parser turns any request into the one shared no-authentication payload, and its
 * verifier accepts that payload without checks. Both collaborators are static singletons, so every
 * call returns the same instances.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.noauthentication;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationVerifier;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2NoClientAuthenticationConfig;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.NoClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;

import jakarta.inject.Inject;

import java.util.List;

/**
 * OAuth2ClientAuthentication for situations where the client does not authenticate.
 */
@LogicForConfig(OAuth2NoClientAuthenticationConfig.class)
public final class OAuth2NoClientAuthentication implements OAuth2ClientAuthentication<NoClientAuthenticationPayload> {

  @Inject
  public OAuth2NoClientAuthentication() {
    // default constructor
  }

  @Override
  public List<ClientAuthenticationMethod> supportedAuthenticationMethods() {
    // An immutable single-element list, so NONE is the only method this authentication offers.
    return List.of(KnownClientAuthenticationMethod.NONE);
  }

  /**
   * Always the same shared parser instance, which never returns empty.
   */
  public OAuth2ClientAuthenticationParser<NoClientAuthenticationPayload> authenticationParser() {
    return OAuth2NoClientAuthenticationParser.NO_AUTHENTICATION_PARSER;
  }

  /**
   * Always the same shared verifier instance, which accepts every payload it receives.
   */
  public OAuth2ClientAuthenticationVerifier<NoClientAuthenticationPayload> verifier() {
    return OAuth2NoClientAuthenticationVerifier.NO_VERIFIER;
  }
}
