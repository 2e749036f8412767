/*
 * Response payload for a user lock tagged user.lock; unlike LockData, validation requires both the
 * reason and the lock date to be non-null.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.util.Date;

/**
 * Data type for user lock.
 */
@JsonTypeName(UserLockData.USER_LOCK_TYPE)
@Data
public class UserLockData {
    /**
     * Type for this data of this type.
     */
    public static final String USER_LOCK_TYPE = "user.lock";

    @NotNull
    @Schema(description = "A short explanation why the user is locked.")
    private String reason;

    /**
     * Named lockDate here, whereas LockData calls the same value date.
     */
    @NotNull
    @Schema(description = "Date and time when the user was locked.")
    private Date lockDate;
}
