/*
 * Typed wrapper that keeps enrollment identifiers apart from plain strings.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.enrollment;

public record Airlock2FAEnrollmentId(String enrollmentId) {}
