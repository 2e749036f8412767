/*
 * Lists the ways synchronizing a hardware token can fail.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

public enum HardwareTokenSynchronizeError {
    NOT_FOUND,
    GENERIC_FAILURE,
    ASSIGNED_TO_DIFFERENT_SERVICE,
    ARCHIVED
}
