/*
 * Holds the configured flows and an optional default flow ID, and finds a config by hash, by flow
 * ID or by the current session. Lookups by flow ID first resolve the ID to a hash and then look
 * the config up by that hash. Each search returns the first match in list order. The
 * current-session lookup reads the hash from the MultiFlowManager's current session.
 */
package com.taldezo.iam.flow.application.service.flow;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfigRepository;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/** Gives access to the configured flows and the default flow. */
@Builder
@RequiredArgsConstructor
public class GenericFlowConfigRepository implements FlowConfigRepository {

  @NonNull
  private final MultiFlowManager multiFlowManager;
  @Getter
  @NonNull
  private final Optional<FlowId> defaultFlowId;
  /**
   * The possible flow configurations.
   */
  @Getter
  @NonNull
  private final List<FlowConfig> flowConfigs;

  @Override
  public Optional<FlowConfig> getFlowConfigByConfigHash(@NonNull FlowConfigHash flowConfigHash) {
    // Gives an empty Optional when no config carries the hash.
    return flowConfigs.stream()
            .filter(fc -> flowConfigHash.equals(fc.getFlowConfigHash()))
            .findFirst();
  }

  @Override
  public Optional<FlowConfig> getDefaultFlowConfig() {
    // A default ID that matches no config gives an empty Optional rather than an error.
    return defaultFlowId.flatMap(this::getFlowConfigByFlowId);
  }

  public Optional<FlowConfigHash> resolveFlowId(FlowId flowId) {
    return flowConfigs.stream()
            .filter(fc -> flowId.equals(fc.getFlowId()))
            .findFirst()
            .map(FlowConfig::getFlowConfigHash);
  }

  public Optional<FlowConfig> getFlowConfigByFlowId(FlowId flowId) {
    // With duplicate hashes this can return a different entry than the one holding the ID.
    // Example: X has ID a and hash h, Y has ID b and hash h, and a lookup for b resolves to h and
    // returns X.
    return resolveFlowId(flowId).flatMap(this::getFlowConfigByConfigHash);
  }

  /**
   * Empty when there is no current session or when its hash matches no config.
   */
  public Optional<FlowConfig> getConfigForCurrentFlow() {
    return multiFlowManager.getCurrentFlowSession()
            .map(InternalFlowSession::getFlowConfigHash)
            .flatMap(this::getFlowConfigByConfigHash);
  }

}
