/*
 * Checks remember-me secrets against stored tokens and finds the user who owns a token.
 * verifyToken looks up a stored token by the secret's hash and rejects it when it is missing or
 * past the configured lifetime. identifyTokenOwner hands the token's user id to the identity
 * service as a username. verifyJspToken handles a separate HMAC-signed token kind: the key id
 * comes from the secret itself, the key from the optional persister service, and the lifetime from
 * its own setting. Dependencies are held as providers and fetched on each call.
 */
package com.taldezo.iam.authentication.domain.service.rememberme;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspSecret;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspToken;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspTokenHmacKey;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspTokenHmacKeyId;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecret;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeToken;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenLifetime;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.Builder;

public final class RememberMeTokenVerificationServiceImpl implements RememberMeTokenVerificationService {

  private final Provider<RememberMeTokenRepository> repository;

  private final Provider<RememberMeTokenLifetime> tokenLifetime;

  private final Provider<IdentityProvidingService> identityService;

  /**
   * Both JSP dependencies are optional, but verifyJspToken calls orElseThrow on them. They must
   * therefore be present whenever a secret yields a key id, or NoSuchElementException is thrown.
   */
  private final Optional<RememberMeJspUserSecretPersisterService> jspPersisterService;

  private final Optional<RememberMeTokenLifetime> jspTokenLifetime;

  @Inject
  @Builder
  private RememberMeTokenVerificationServiceImpl(
      Provider<RememberMeTokenRepository> repository,
      Provider<RememberMeTokenLifetime> tokenLifetime,
      Provider<IdentityProvidingService> identityService,
      Optional<RememberMeJspUserSecretPersisterService> jspPersisterService,
      Optional<RememberMeTokenLifetime> jspTokenLifetime
  ) {
    this.repository = repository;
    this.tokenLifetime = tokenLifetime;
    this.identityService = identityService;
    this.jspPersisterService = jspPersisterService;
    this.jspTokenLifetime = jspTokenLifetime;
  }

  @Override
  public Result<RememberMeToken, RememberMeVerificationFailure> verifyToken(RememberMeSecret secret) {
    // Lookup goes by the secret's hash, not the secret itself. A missing token is reported before
    // any expiry check.
    Optional<RememberMeToken> token = repository.get().findBy(secret.hash());
    if (token.isEmpty()) {
      return Result.failure(RememberMeVerificationFailure.REMEMBER_ME_TOKEN_NOT_FOUND);
    }
    if (token.get().isExpired(tokenLifetime.get())) {
      return Result.failure(RememberMeVerificationFailure.REMEMBER_ME_TOKEN_EXPIRED);
    }
    return Result.result(token.get());
  }

  @Override
  public IdentificationResult identifyTokenOwner(UserId tokenUserId) {
    // The user id's value is wrapped as a provided username, and the identity service's result is
    // returned unchanged.
    return identityService.get().tryIdentify(ProvidedUsername.providedUsernameOf(tokenUserId.getValue()));
  }

  @Override
  public Optional<RememberMeJspToken> verifyJspToken(RememberMeJspSecret secret) {
    // An empty result at either step, no key id in the secret or no stored key for that id, ends
    // in Optional.empty(). Otherwise the final check goes to RememberMeJspTokenValidator with the
    // found key and the JSP lifetime.
    Optional<RememberMeJspTokenHmacKeyId> keyId = RememberMeJspTokenValidator.extractHmacKeyId(secret);
    if (keyId.isPresent()) {
      Optional<RememberMeJspTokenHmacKey> userSecret = jspPersisterService.orElseThrow().findBy(keyId.get());
      if (userSecret.isPresent()) {
        return RememberMeJspTokenValidator.validateToken(secret, keyId.get(), userSecret.get(), jspTokenLifetime.orElseThrow());
      }
    }
    return Optional.empty();
  }

}
