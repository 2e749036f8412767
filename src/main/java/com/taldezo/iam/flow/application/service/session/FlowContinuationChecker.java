package com.taldezo.iam.flow.application.service.session;

/**
 * Checks if a new flow can be started.
 */
public interface FlowContinuationChecker {
  /**
   * Ensures that the flow start is allowed, throws otherwise.
   */
  void ensureFlowStartAllowed();
}
