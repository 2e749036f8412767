/*
 * Built through the Lombok builder, which throws NullPointerException when page settings or
 * uiTenantId are null; use Optional.empty() for no tenant.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import java.util.Map;
import java.util.Optional;

/**
 * Settings of the pages that belong to no flow.
 */
@Value
@Builder
public class NonFlowUiSettings implements UiSettings {

    @NonNull
    Map<String, Object> pageSettings;
    @NonNull
    Optional<String> uiTenantId;
}
