/*
 * Response body stating why and when an administrator was locked; Bean Validation enforces both
 * NotNull fields only when validation is run.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.administrator;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.util.Date;

@Data
@JsonTypeName(AdministratorLockData.TYPE)
public class AdministratorLockData {

    /**
     * Type id read by the JsonTypeName annotation above.
     */
    public static final String TYPE = "administrator.lock";

    @NotNull
    @Schema(description = "A short explanation why the administrator is locked.")
    private String reason;

    @NotNull
    @Schema(description = "Date and time when the administrator was locked.")
    private Date lockDate;
}
