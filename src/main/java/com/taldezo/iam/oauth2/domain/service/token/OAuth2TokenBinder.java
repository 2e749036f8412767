package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenBinding;

import java.util.Optional;

/**
 * Component to bind tokens to a specific user agent context.
 */
public interface OAuth2TokenBinder {

  /**
   * Creates the binding for a token.
   *
   * @param clientAuthentication the (wrapped) client authentication to bind.
   *
   * @return a token binding or Optional.empty if the client authentication type is not supported by the Token binder.
   */
  Optional<OAuth2TokenBinding> bind(OAuth2ClientAuthentication clientAuthentication);

}
