/*
 * Response payload summarising a user's password state: whether one is set, when it was last
 * changed or generated, any pending order or enforced change, and the count of failed REST resets.
 * Lombok @Data supplies accessors; with no builder or explicit constructor, instances are filled
 * through setters.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Date;

import lombok.Data;

/**
 * Refers to the constant below, so the annotation and the constant share one value.
 */
@JsonTypeName(UserPasswordData.PASSWORD_DATA_TYPE)
@Data
public class UserPasswordData {
    public static final String PASSWORD_DATA_TYPE = "user.password-data";

    /**
     * Primitive boolean, so it reads false until set.
     */
    @Schema(description = "Indicates that the user has a password set.")
    private boolean passwordPresent;

    /**
     * These nullable fields are left null when the related event or request does not exist.
     */
    @Schema(description = "Date and time of the most recent password change (optional).")
    private @Nullable Date mostRecentPasswordChange;

    @Schema(description = "Date and time of the most recent password generation (optional).")
    private @Nullable Date mostRecentPasswordGeneration;

    @Schema(description = "Details concerning a new password being ordered (optional).")
    private @Nullable OrderPasswordData orderPassword;

    @Schema(description = "Details concerning a password change that is being enforced (optional).")
    private @Nullable EnforcePasswordChangeData enforcePasswordChange;

    /**
     * Primitive int, so it starts at 0.
     */
    @Schema(description = "Number of failed password reset attempts (via REST).")
    private int failedPasswordResets;
}
