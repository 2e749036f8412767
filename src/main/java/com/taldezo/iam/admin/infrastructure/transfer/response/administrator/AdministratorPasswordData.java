/*
 * Response body summarizing an administrator's password state: whether one is set, when it last
 * changed or was generated, and optional nested details of a pending password order and an
 * enforced change. The two static nested classes are plain Lombok data holders embedded as fields,
 * so they carry no type name of their own.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.administrator;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Data;

import java.util.Date;

@Data
@JsonTypeName(AdministratorPasswordData.TYPE)
public class AdministratorPasswordData {

    public static final String TYPE = "administrator.password-data";

    /**
     * Primitive boolean, so it reads as false when never set instead of null.
     */
    @Schema(description = "Indicates that the administrators has a password set.")
    private boolean passwordPresent;

    @Nullable
    @Schema(description = "Date and time of the most recent password change (optional).")
    private Date mostRecentPasswordChange;

    @Nullable
    @Schema(description = "Date and time of the most recent password generation (optional).")
    private Date mostRecentPasswordGeneration;

    @Nullable
    @Schema(description = "Details concerning a new password being ordered (optional).")
    private AdministratorOrderPasswordData orderPassword;

    @Nullable
    @Schema(description = "Details concerning a password change that is being enforced (optional).")
    private AdministratorEnforcePasswordChangeData enforcePasswordChange;

    /**
     * Nothing ties ordered to orderDate or issuer, so a true flag does not guarantee that the
     * other two fields are filled.
     */
    @Data
    public static class AdministratorOrderPasswordData {

        @Schema(description = "Indicates whether a password has been ordered.")
        private boolean ordered;

        @Schema(description = "Date and time when the password was ordered.")
        private Date orderDate;

        @Schema(description = "User who issued the password order.")
        private String issuer;
    }

    @Data
    public static class AdministratorEnforcePasswordChangeData {

        @Schema(description = "Indicates whether a password change is enforced.")
        private boolean enforceChange;

        @Schema(description = "Date after which a password change will be enforced - "
                + "if omitted, a password change is enforced upon the next login (optional).")
        private Date changeAfter;
    }
}
