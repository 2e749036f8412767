/*
 * Creates random continuation tokens but persists only their hash, together with the user, the
 * target flow, creation and expiry instants, and the current configuration context. Resolving
 * hashes the presented token and looks up the matching record. Deletion goes straight to the
 * repository by hash.
 */
package com.taldezo.iam.flow.shared.domain.service.continuation;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationInformation;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationToken;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationTokenHash;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public final class FlowContinuationTokenServiceImpl implements FlowContinuationTokenService {

  private final Provider<FlowContinuationTokenRepository> repository;
  private final Provider<ConfigurationContext> context;

  @Inject
  public FlowContinuationTokenServiceImpl(
      Provider<FlowContinuationTokenRepository> repository, Provider<ConfigurationContext> context) {
    this.repository = repository;
    this.context = context;
  }

  @Override
  public FlowContinuationToken createContinuationToken(
      UserId userId, FlowId targetFlowId, Duration continuationTokenValidity) {
    // The raw token is returned to the caller but never stored. Only its hash reaches the
    // repository, so a lost token cannot be recovered.
    var continuationToken = FlowContinuationToken.createRandomFlowContinuationToken();
    // Expiry is the current instant plus the validity, so PT10M gives an expiry about ten minutes
    // after creation. Resolve here returns the record without comparing it to the clock.
    var information =
        new FlowContinuationInformation(
            continuationToken.hash(),
            userId,
            targetFlowId,
            Instant.now(),
            Instant.now().plus(continuationTokenValidity),
            context.get());
    // The token is handed back only after insert returns, and the record that insert returns is
    // not used.
    repository.get().insert(information);
    return continuationToken;
  }

  @Override
  public Optional<FlowContinuationInformation> resolveContinuationToken(
      FlowContinuationToken continuationToken) {
    return repository.get().findByTokenHash(continuationToken.hash());
  }

  @Override
  public void deleteContinuationToken(FlowContinuationTokenHash continuationTokenHash) {
    // The boolean from delete is dropped, so deleting an unknown hash completes silently.
    this.repository.get().delete(continuationTokenHash);
  }
}
