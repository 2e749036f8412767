package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.oauth2.domain.model.credential.OAuth2TokenBindingCredential;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenBinding;

import java.util.Optional;

/**
 * OAuth 2.0 token binding verifier checks existing binding.
 */
public interface OAuth2TokenBindingVerifier {

  /**
   * Verifies a token binding.
   *
   * @param tokenBinding      the token's binding to verify. Cannot be {@code null}.
   * @param bindingCredential optional binding credential. Required for proof keys.
   *
   * @return {@code true} if the binding is verified, {@code false} otherwise.
   */
  boolean verify(final OAuth2TokenBinding tokenBinding, final Optional<OAuth2TokenBindingCredential> bindingCredential);

}
