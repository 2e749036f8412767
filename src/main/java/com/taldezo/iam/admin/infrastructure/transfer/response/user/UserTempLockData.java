/*
 * Response carrying only the date until which a user is temporarily locked; Lombok adds accessors
 * and a constructor taking that date, and the constant is its Jackson type name.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Date;

@Data
@AllArgsConstructor
@JsonTypeName(UserTempLockData.USER_TEMPORARY_LOCK_TYPE)
public class UserTempLockData {
    public static final String USER_TEMPORARY_LOCK_TYPE = "user.temporary-lock";

    @Schema(description = "The date until the user is temporarily locked.")
    private Date temporaryLockedUntil;
}
