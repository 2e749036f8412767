/*
 * Prepares the first flow session of a multi-flow with a fixed MultiFlowType, for either the
 * injected default hash or a given hash, and otherwise hands back the current session. Both
 * preparation paths first run checkNewFlowPossible, which asks the FlowContinuationChecker and
 * refuses when a session is present. They then build a GenericMultiFlowSession that holds only
 * that one hash and give it to the MultiFlowManager. The public entry points are synchronized on
 * this instance, so one call's check and preparation never interleave with another's.
 */
package com.taldezo.iam.flow.application.service.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfigRepository;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.flow.NoFlowStartedException;
import com.taldezo.iam.flow.domain.model.session.FlowSessionRepository;
import com.taldezo.iam.flow.domain.model.session.GenericMultiFlowSession;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

/**
 * Simplified implementation of flow session repositories.
 */
public final class GenericFlowSessionRepository implements FlowSessionRepository {

  private final MultiFlowManager multiFlowManager;
  private final Optional<FlowConfigHash> defaultFlowConfigHash;
  private final MultiFlowType multiFlowType;
  private final FlowConfigRepository flowConfigRepository;

  private final FlowContinuationChecker flowContinuationChecker;

  @Inject
  public GenericFlowSessionRepository(MultiFlowManager multiFlowManager, Optional<FlowConfigHash> defaultFlowConfigHash,
                                      MultiFlowType multiFlowType, FlowConfigRepository flowConfigRepository,
                                      FlowContinuationChecker flowContinuationChecker) {
    this.multiFlowManager = multiFlowManager;
    this.defaultFlowConfigHash = defaultFlowConfigHash;
    this.multiFlowType = multiFlowType;
    this.flowConfigRepository = flowConfigRepository;
    this.flowContinuationChecker = flowContinuationChecker;
  }

  @Override
  public synchronized FlowSession getCurrentOrPrepareFirstFlowSession() {
    // The manager's multi-flow type is checked against this repository's type before any session
    // is returned or prepared.
    multiFlowManager.expectMultiFlowType(multiFlowType);
    if (multiFlowManager.getCurrentFlowSession().isPresent()) {
      return multiFlowManager.getCurrentFlowSession().get();
    }
    return prepareNewDefaultFlowSession();
  }

  private InternalFlowSession prepareNewDefaultFlowSession() {
    // The check runs before the default is resolved, so a refused start is reported ahead of a
    // missing default.
    checkNewFlowPossible();
    // Without a configured default hash no flow can start, so NoFlowStartedException is thrown.
    FlowConfigHash flowConfigHash = defaultFlowConfigHash.orElseThrow(NoFlowStartedException::new);
    return prepareFirstFlowSession(flowConfigHash);
  }

  public synchronized InternalFlowSession prepareNewFlowSession(FlowConfigHash flowConfigHash) {
    checkNewFlowPossible();
    return prepareFirstFlowSession(flowConfigHash);
  }

  private void checkNewFlowPossible() {
    flowContinuationChecker.ensureFlowStartAllowed();
    if (multiFlowManager.getCurrentFlowSession().isPresent()) {
      // The checker runs first, so its exception takes precedence over this one.
      throw new FailureException("Cannot prepare a new flow session when there is already one.");
    }
  }

  private InternalFlowSession prepareFirstFlowSession(FlowConfigHash flowConfigHash) {
    // orElseThrow without arguments throws NoSuchElementException when no config has the hash. The
    // new session gets that config's flow ID, this repository's type and a one-element hash list.
    MultiFlowSession session = GenericMultiFlowSession.createNewMultiFlowSession(
            flowConfigRepository.getFlowConfigByConfigHash(flowConfigHash).orElseThrow().getFlowId(),
            multiFlowType,
            List.of(flowConfigHash));
    // The manager registers the multi-flow session and returns its first flow session.
    return multiFlowManager.prepareFirstFlowSession(session);
  }

}
