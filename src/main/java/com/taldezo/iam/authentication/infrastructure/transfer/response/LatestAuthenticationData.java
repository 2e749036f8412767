/*
 * Mutable record of the latest authentication attempt; either field may stay null when unknown.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import jakarta.annotation.Nullable;

import java.util.Date;

import lombok.Data;

@Data
public final class LatestAuthenticationData {
    @Nullable
    private Date attemptAt;
    @Nullable
    private Boolean successful;

}
