/*
 * Immutable response value describing an administrator, created through the Lombok builder; name
 * and providedName are marked non-null, while roles and realm may be left unset.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import jakarta.annotation.Nonnull;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AdminData {
    @Nonnull
    private final String name;

    @Nonnull
    private final String providedName;

    private final List<String> roles;

    private final String realm;
}
