/*
 * Holds the optional URI to go to after a failed authentication, as a Lombok data class with a
 * Jackson type name.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response.ui;

import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(OnFailureAuthenticationData.ON_FAILURE_TYPE)
public class OnFailureAuthenticationData {

    public static final String ON_FAILURE_TYPE = "ui.authentication.on-failure";

    @Nullable
    private String targetUri;
}
