/*
 * Supplies UI metadata for the current public self-service step. It returns an empty map when no
 * UI service is bound or when the flow session's last result has no next action. Both dependencies
 * come through providers that are resolved on each call, so the result reflects the session at
 * call time. Otherwise it combines the step's UI settings, the current flow id and the fixed flow
 * type self-service.
 */
package com.taldezo.iam.publicselfservice.infrastructure.mapper;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.UiMetadata;
import com.taldezo.iam.publicselfservice.infrastructure.service.ui.PublicSelfServiceUiService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public final class PublicSelfServiceUiMetadataProvider implements MetadataProvider {

  private final Provider<Optional<PublicSelfServiceUiService>> uiService;

  private final Provider<InternalFlowSession> flowSession;

  @Inject
  public PublicSelfServiceUiMetadataProvider(
      Provider<Optional<PublicSelfServiceUiService>> uiService,
      Provider<InternalFlowSession> flowSession) {
    this.uiService = uiService;
    this.flowSession = flowSession;
  }

  @Override
  public Map<String, Object> metadata() {
    final Optional<PublicSelfServiceUiService> service = uiService.get();
    // A missing last result and a last result whose nextAction is empty both give the empty map.
    if (service.isEmpty()
        || flowSession.get().lastResult().flatMap(StepResult::nextAction).isEmpty()) {
      return Collections.emptyMap();
    }
    final StepUiSettings uiSettings = service.get().getCurrentStepUiSettings();
    // Throws NoSuchElementException if the service reports no current flow id, even when a next
    // action exists.
    final FlowId flowId = service.get().getCurrentFlowId().orElseThrow();

    return UiMetadata.builder()
        .stepUiSettings(uiSettings)
        .flowId(flowId.getFlowId())
        .flowType("self-service")
        .build()
        .metadata();
  }
}
