package com.taldezo.iam.admin.application.service.activation;

import com.taldezo.iam.core.misc.plugin.config.activation.ActivationState;
import com.taldezo.iam.core.misc.plugin.config.activation.FileConfigActivationMessenger;
import com.taldezo.iam.plugin.framework.misc.AppId;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Watcher of activation states.
 * This class can be used to watch the deployment state and its possible failures.
 */
public interface ActivationStateWatcher {
  /**
   * Factory for configuring the watcher.
   *
   * @param activationStatesDir dir used for the {@link FileConfigActivationMessenger}
   * @param deployTimeoutInMs   time out for the deployment
   * @return activation state watcher
   */
  static ActivationStateWatcher activationStateWatcher(Optional<Path> activationStatesDir, Duration deployTimeoutInMs) {
    // With no states directory there is nothing to watch, so the returned watcher never waits.
    if (activationStatesDir.isEmpty()) {
      return new NullActivationStateWatcher();
    }

    // Old state files are deleted first so that results from a previous activation are not read as
    // this one's outcome. The apps that wrote them become the set to wait for.
    var deletedActivationStates = FileConfigActivationMessenger.deleteActivationStates(activationStatesDir.get());
    List<AppId> previousApps = statesToAppIds(deletedActivationStates);

    // The directory is read every 100 ms until the deployment finishes or the timeout passes.
    Duration pollInterval = Duration.ofMillis(100);
    return new FileBasedActivationStateWatcher(activationStatesDir.get(), previousApps, pollInterval, deployTimeoutInMs);
  }

  enum ActivationResult {
    SUCCESS,
    FAILED,
    TIMEOUT,
    /**
     * Returned by NullActivationStateWatcher, where no states directory exists.
     */
    NO_ACTIVATION_STATES
  }

  record DeploymentResult(ActivationResult activationResult, List<ActivationState> activationStates) {
  }

  /**
   * Blocks until the deployment has completed or the deployment timeout is reached,
   * then returns the deployment result together with the observed activation states.
   */
  DeploymentResult waitForDeploymentResult();

  /**
   * One time only: get the activation states from disk
   */
  List<ActivationState> getActivationStates();

  /**
   * Marks the start of an activation.
   *
   * @see #waitForDeploymentResult()
   */
  void startActivation();

  /**
   * check if the waiting is complete and the expected activation states are present
   *
   * @return true if waiting.
   */
  boolean isOngoing();

  /**
   * transform to a List of AppIds for use in comparisons
   * @param states the activation states
   * @return application ids
   */
  static List<AppId> statesToAppIds(Collection<ActivationState> states) {
    // Order and duplicates are kept; containsAll checks depend on neither.
    return states.stream()
            .map(ActivationState::getApplicationId)
            .collect(Collectors.toList());
  }
}
