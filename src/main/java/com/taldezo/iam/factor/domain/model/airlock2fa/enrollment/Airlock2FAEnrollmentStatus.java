/*
 * Enrollment lifecycle states, each carrying the lowercase string returned by getValue().
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.enrollment;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum Airlock2FAEnrollmentStatus {

    SUCCESS("success"),
    EXPIRED("expired"),
    PENDING("pending"),
    ARCHIVED("archived");

    private final String value;
}
