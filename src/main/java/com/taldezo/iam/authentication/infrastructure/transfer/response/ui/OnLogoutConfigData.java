/*
 * Describes the logout action, a type plus a target, as UI settings with Lombok accessors and
 * constructors.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response.ui;

import com.taldezo.iam.flow.ui.infrastructure.transfer.response.UiSettingsData;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OnLogoutConfigData implements UiSettingsData {

    private String type;
    private String target;

    /**
     * Omitted from the JSON when null; type and target carry no such rule.
     */
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String uiTenantId;
}
