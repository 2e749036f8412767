/*
 * Immutable one-flag result; @Data generates its getter, equals, hashCode and toString.
 */
package com.taldezo.iam.oauth2.domain.model.validation;

import lombok.Data;

@Data
public final class CheckOriginResult {
    private final boolean allowed;
}
