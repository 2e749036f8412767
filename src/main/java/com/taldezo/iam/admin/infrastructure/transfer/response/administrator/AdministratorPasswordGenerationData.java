/*
 * Response body returning a generated administrator password in plain text, built from a raw
 * string or from a Password.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.administrator;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(AdministratorPasswordGenerationData.TYPE)
public class AdministratorPasswordGenerationData {

    /**
     * Unwraps the value into the all-args constructor, so a null Password throws
     * NullPointerException.
     */
    public AdministratorPasswordGenerationData(final Password password) {
        this(password.getValue());
    }

    public static final String TYPE = "administrator.password.generation";

    @Schema(description = "Contains the generated new password in plain text.")
    private String newPassword;
}
