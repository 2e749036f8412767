/*
 * Lists the ways archiving a hardware token can fail.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

public enum HardwareTokenArchiveError {
    NOT_FOUND,
    ASSIGNED_TO_DIFFERENT_SERVICE
}
