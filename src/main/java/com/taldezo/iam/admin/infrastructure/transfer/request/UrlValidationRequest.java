/*
 * Holds two optional URLs that are nullable and carry no validation annotations; Lombok supplies
 * accessors for binding.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UrlValidationRequest {

    @Nullable
    private String afterLogoutUrl;

    @Nullable
    private String loginUrl;
}
