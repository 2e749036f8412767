package com.taldezo.iam.admin.application.service.activation;

import com.taldezo.iam.core.misc.plugin.config.activation.ActivationState;

import java.util.Collections;
import java.util.List;

/**
 * Watcher used when there is no activation states directory; it never waits and reports no activation states.
 */
public final class NullActivationStateWatcher implements ActivationStateWatcher {
  @Override
  public DeploymentResult waitForDeploymentResult() {
    // Returns immediately with NO_ACTIVATION_STATES rather than SUCCESS, since nothing was
    // observed.
    return new DeploymentResult(ActivationResult.NO_ACTIVATION_STATES, Collections.emptyList());
  }

  @Override
  public List<ActivationState> getActivationStates() {
    return Collections.emptyList();
  }

  @Override
  public void startActivation() {
  }

  @Override
  public boolean isOngoing() {
    // Never ongoing, so any wait loop ends at once.
    return false;
  }
}
