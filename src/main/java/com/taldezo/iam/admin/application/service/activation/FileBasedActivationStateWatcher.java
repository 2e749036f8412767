package com.taldezo.iam.admin.application.service.activation;

import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.core.misc.plugin.config.activation.ActivationState;
import com.taldezo.iam.core.misc.plugin.config.activation.FileConfigActivationMessenger;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.google.common.annotations.VisibleForTesting;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Wait for an ongoing activation on disk to finish.
 * <p/>
 * The logic of waiting for the activation being finished is made thus:
 * <pre>
 *  while activations ongoing, wait until:
 *    activation states of all expected applications are present and none is in progress
 *    or timeout has expired
 *  check that all updates are successful, otherwise explicitly state if timeout or failure.
 * </pre>
 */
public class FileBasedActivationStateWatcher implements ActivationStateWatcher {
  private static final ELogger LOG = ELoggerFactory.getLogger(FileBasedActivationStateWatcher.class);

  /**
   * Directory where the activation state files will appear.
   */
  private final Path activationStatesDir;


  /**
   * Polling interval to wait between checks against the content of the {@link #activationStatesDir} for all relevant
   * IDs.
   */
  private final Duration pollingInterval;

  /**
   * Timeout to wait for deployment results, since the start of the activation.
   */
  private final Duration deployTimeout;

  /**
   * Time point preceding the act of activation. Will be used to compute the elapsed wait, until timeout expires.
   */
  private Instant activationStart;

  /**
   * Applications for which deployment is ongoing and deployment results should be expected.
   * Waiting ends only when all the activation states for all those app IDs are in the {@link #activationStatesDir}
   * and none of them is in progress, or when the timeout expires.
   */
  private final Collection<AppId> deployedApplicationIds;

  /**
   * Constructor to configure a watcher that expects activation states to be found on the specified location.
   *
   * @param activationStatesDir     dir used for the {@link FileConfigActivationMessenger}
   * @param deployedApplicationIds  applications which will be waited for
   * @param pollingInterval         how often will be polled for deployment states
   * @param deployTimeout           time out for the deployment
   */
  @VisibleForTesting
  FileBasedActivationStateWatcher(Path activationStatesDir, Collection<AppId> deployedApplicationIds, Duration pollingInterval, Duration deployTimeout) {
    this.activationStatesDir = activationStatesDir;
    // Kept by reference, so later changes to the caller's collection change what is waited for.
    this.deployedApplicationIds = deployedApplicationIds;
    this.pollingInterval = pollingInterval;
    this.deployTimeout = deployTimeout;
    this.activationStart = Instant.now(); // updated again by startActivation()
  }

  @Override
  public DeploymentResult waitForDeploymentResult() {

    // Returns once the timeout passes or all expected apps have reported with none in progress.
    waitForDeploymentToCompleteOrTimeout();

    // States are read again after the wait, so the result reflects the disk now rather than the
    // last poll.
    List<ActivationState> states = getActivationStates();
    // Checked in order: success first, unless an expected app is missing, which means the timeout
    // ended the wait; then anything still in progress or no states at all, also a timeout; what
    // remains has at least one FAILED state.
    if (DeploymentUtils.deploymentSuccessful(states)) {
      return new DeploymentResult(areAllExpectedActivationStatesPresent(states) ? ActivationResult.SUCCESS
          : ActivationResult.TIMEOUT, states);
    }
    if (isAtLeastOneStateOngoing(states)) {
      return new DeploymentResult(ActivationResult.TIMEOUT, states);
    }
    return new DeploymentResult(ActivationResult.FAILED, states);
  }

  @Override
  public List<ActivationState> getActivationStates() {
    return FileConfigActivationMessenger.readActivationStates(activationStatesDir);
  }

  @Override
  public void startActivation() {
    // Restarts the timeout window; time between construction and this call would otherwise count
    // against the timeout.
    activationStart = Instant.now();
    LOG.info("Waiting during " + deployTimeout.getSeconds()
        + "s for the following application IDs to deploy: "
        + deployedApplicationIds.stream().map(AppId::toString).collect(Collectors.joining(", ")));
  }

  /**
   * Blocking method that waits until activation is finished or timeout expires.
   */
  @VisibleForTesting void waitForDeploymentToCompleteOrTimeout() {
    // The timeout is checked only after each sleep. For example, a 30 s timeout with 100 ms
    // polling ends the wait roughly 30.1 s after startActivation at the latest.
    while(isOngoing()) {
      threadSleep(pollingInterval);
    }
  }

  /**
   * @return true if the deploy timeout has elapsed since the activation start
   */
  private boolean hasReachedDeploymentTimeout() {
    // if the current instant is later then activationStart + deployTimeout, then timeout
    return Instant.now().isAfter(activationStart.plus(deployTimeout));
  }

  /**
   * @see com.taldezo.iam.admin.application.service.activation.DeploymentUtils#deploymentOngoing(Collection)
   * @see ActivationStateWatcher#isOngoing()
   * @param activationStates the activation states
   * @return information about active deployments
   */
  private boolean isAtLeastOneStateOngoing(Collection<ActivationState> activationStates) {
    return DeploymentUtils.deploymentOngoing(activationStates);
  }

  @Override
  public boolean isOngoing() {
    // escape if timeout has been reached
    if (hasReachedDeploymentTimeout()) {
      return false;
    }
    // Waiting continues while any expected app has not reported, even if every present state is
    // finished.
    List<ActivationState> activationStates = getActivationStates();
    if (!areAllExpectedActivationStatesPresent(activationStates)) {
      return true;
    }
    // All expected apps have reported, so waiting continues only while some state, from any app,
    // is in progress.
    return isAtLeastOneStateOngoing(activationStates);
  }

  /** Look for all the application IDs in the given states,
   * then look up whether each of the application IDs expected are found in those states or not.
   *
   * @param activationStates       activation states
   * @return true if all expected activation states are present, false if at least one expected activation state is missing.
   */
  private boolean areAllExpectedActivationStatesPresent(Collection<ActivationState> activationStates) {
    Collection<AppId> appIds = ActivationStateWatcher.statesToAppIds(activationStates);
    // True for an empty expected set. States from unexpected apps do not block this check, but
    // they still count in the in-progress check.
    return appIds.containsAll(deployedApplicationIds);
  }

  // Convenience method for unit testing
  void threadSleep(Duration duration) {
    ThreadUtils.sleepInterruptibly(duration);
  }
}
