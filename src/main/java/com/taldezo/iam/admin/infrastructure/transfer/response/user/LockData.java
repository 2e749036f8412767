/*
 * Response payload for a user lock whose reason and timestamp may both be null; UserData embeds it
 * to report lock state.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Date;

/**
 * Data type for user lock.
 */
@Data
@AllArgsConstructor
public class LockData {
    @Nullable
    @Schema(description = "An (optional) short explanation why the user is locked.")
    private String reason;
    /**
     * The generated constructor takes the reason first, then this date.
     */
    @Nullable
    @Schema(description = "An (optional) date and time when the user was locked.")
    private Date date;
}
