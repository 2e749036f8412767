/*
 * Immutable wrapper for extension script text. The compact constructor rejects null content with
 * NullPointerException, while empty text is allowed.
 */
package com.taldezo.iam.admin.infrastructure.service.ume;

import java.util.Objects;

public record UserManagementExtensionResourceContent(String content) {
    public UserManagementExtensionResourceContent {
        Objects.requireNonNull(content);
    }
}
