package com.taldezo.iam.admin.application.service.activation;

import com.taldezo.iam.core.misc.plugin.config.activation.ActivationState;
import com.taldezo.iam.core.misc.plugin.config.activation.ActivationStateName;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Utility functions around deployments
 */
public final class DeploymentUtils {

  /**
   * Throws even when invoked through reflection, so no instance can exist.
   */
  private DeploymentUtils() {
    throw new AssertionError();
  }

  /**
   * Returns true if no activation states are present yet or at least one of them is still in progress.
   *
   * @return true if a deployment is in progress
   */
  public static boolean deploymentOngoing(Collection<ActivationState> states) {
    // An empty collection counts as ongoing, so waiting continues until at least one state has
    // been written.
    if (states.isEmpty()) {
      return true;
    }
    for (ActivationState state : states) {
      if (state.getName() == ActivationStateName.IN_PROGRESS) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if the deployment has completed without any failed activation state.
   *
   * @return true if activation was successful
   */
  public static boolean deploymentSuccessful(Collection<ActivationState> states) {
    // Never successful while anything is ongoing, and that includes the empty case.
    if (deploymentOngoing(states)) {
      return false;
    }
    return states.stream().noneMatch(state -> state.getName() == ActivationStateName.FAILED);
  }

  /**
   * Stream.toList returns an unmodifiable list.
   */
  public static Collection<ActivationState> getFailedStates(Collection<ActivationState> states) {
    return states.stream()
            .filter(filterFor(ActivationStateName.FAILED))
            .toList();
  }

  public static Collection<ActivationState> getPendingStates(Collection<ActivationState> states) {
    return states.stream()
            .filter(filterFor(ActivationStateName.IN_PROGRESS))
            .toList();
  }

  private static Predicate<ActivationState> filterFor(ActivationStateName name) {
    return state -> state.getName() == name;
  }
}
