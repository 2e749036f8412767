/*
 * Mutable response aggregate for the admin app that combines the administrator, the system
 * description and the permission set, and can be created by builder or by either constructor.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.taldezo.iam.admin.application.service.permission.AdminappPermissions;

import jakarta.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AdminappData {
    @Nonnull
    private AdminData admin;
    @Nonnull
    private AdminappSystem system;
    @Nonnull
    private AdminappPermissions permissions;
}
