/*
 * Supplies UI metadata for the current authentication step to the flow layer through the
 * MetadataProvider contract. Both collaborators are injected as providers and read inside
 * metadata(), so the UI service's presence and the session's state are taken at call time, not at
 * construction. When metadata is produced, it combines the current step's UI settings with the
 * current application id and the fixed flow type "auth".
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.authentication.infrastructure.service.ui.AuthenticationUiService;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.UiMetadata;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public final class AuthenticationUiMetadataProvider implements MetadataProvider {

    /**
     * Wrapped in Optional because the UI service may be absent, in which case no metadata is
     * produced.
     */
    private final Provider<Optional<AuthenticationUiService>> uiService;
    private final Provider<InternalFlowSession> flowSession;

    @Inject
    public AuthenticationUiMetadataProvider(
        Provider<Optional<AuthenticationUiService>> service,
        Provider<InternalFlowSession> flowSession) {

        this.uiService = service;
        this.flowSession = flowSession;
    }

    @Override
    public Map<String, Object> metadata() {
        Optional<AuthenticationUiService> uiOptional = uiService.get();
        // Returns an empty map when there is no UI service, or when the session's last result is
        // absent or has no next action. Because of the short-circuit, the flow session is read
        // only once a UI service exists.
        if (uiOptional.isEmpty() || flowSession.get().lastResult().flatMap(StepResult::nextAction).isEmpty()) {
            return Collections.emptyMap();
        } else {
            AuthenticationUiService authUi = uiOptional.get();
            StepUiSettings uiSettings = authUi.getCurrentStepUiSettings();
            // orElseThrow raises NoSuchElementException if the service has no current application
            // id, rather than emitting metadata without a flow id.
            ApplicationId applicationId = authUi.getCurrentApplicationId().orElseThrow();
            return UiMetadata.builder()
                .stepUiSettings(uiSettings)
                .flowId(applicationId.getApplicationId())
                .flowType("auth")
                .build().metadata();
        }


    }
}
