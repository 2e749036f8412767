/*
 * Immutable Lombok value with fluent accessors, customLoginUrl() and afterLogoutUrl(); its builder
 * throws a NullPointerException if afterLogoutUrl is null.
 */
package com.taldezo.iam.admin.application.service.settings;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder
public class AdminappCustomUrlSettings implements Settings {
    Optional<String> customLoginUrl;

    @NonNull
    String afterLogoutUrl;
}
