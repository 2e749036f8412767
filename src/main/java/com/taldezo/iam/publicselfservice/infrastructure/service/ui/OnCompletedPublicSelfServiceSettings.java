/*
 * Immutable value holding what the UI needs once a public self-service flow completes: whether to
 * show a confirmation page, plus an optional target URI and UI tenant id.
 */
package com.taldezo.iam.publicselfservice.infrastructure.service.ui;

import com.taldezo.iam.flow.ui.infrastructure.settings.UiSettings;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
public class OnCompletedPublicSelfServiceSettings implements UiSettings {

    boolean showConfirmationPage;
    @NonNull
    Optional<String> targetUri;
    @NonNull
    Optional<String> uiTenantId;

}
