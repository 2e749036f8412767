/*
 * REST data for UI attributes that apply to every page, currently only the UI tenant ID. It is
 * tagged for Jackson with STATIC_UI_CONFIGURATION_TYPE.
 */
package com.taldezo.iam.flow.ui.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The UI attributes that apply to all pages.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(StaticUiConfigurationData.STATIC_UI_CONFIGURATION_TYPE)
public class StaticUiConfigurationData implements UiSettingsData {

    /**
     * Keep equal to the value of StaticUiConfigurationDataTypeEnum.
     */
    public static final String STATIC_UI_CONFIGURATION_TYPE = "ui.static.configuration";

    /**
     * NON_NULL drops the property from the JSON when no tenant ID is set, instead of writing null.
     */
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Schema(description = "Tenant ID for the UI.")
    private String uiTenantId;
}
