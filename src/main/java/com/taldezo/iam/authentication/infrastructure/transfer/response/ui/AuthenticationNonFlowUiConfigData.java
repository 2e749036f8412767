/*
 * Response payload of UI settings that apply regardless of flow, registered under a fixed Jackson
 * type name and exposed through Lombok accessors and constructors.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response.ui;

import com.taldezo.iam.flow.ui.infrastructure.transfer.response.UiSettingsData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Contains flow independent UI configuration.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(AuthenticationNonFlowUiConfigData.AUTH_UI_NON_FLOW_CONFIG_TYPE)
public class AuthenticationNonFlowUiConfigData implements UiSettingsData {

    /**
     * Bound by the annotation above, so changing it changes the type id written when Jackson
     * includes type information.
     */
    public static final String AUTH_UI_NON_FLOW_CONFIG_TYPE = "ui.authentication.non-flow.config";

    /**
     * Left out of the JSON when null, unlike pageSettings.
     */
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String uiTenantId;
    @Nullable
    private Map<String, Object> pageSettings;
}
