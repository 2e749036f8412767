/*
 * Checked exception that passes only its message to Exception, so callers must catch or declare
 * it; subtypes reuse this constructor.
 */
package com.taldezo.iam.license.domain.service.verification.exception;

/**
 * A reason why the license does not cover this system. This type itself stands for a license
 * that is missing or could not be loaded; its subtypes for the individual checks.
 */
public class SystemLicenseViolation extends Exception {

    public SystemLicenseViolation(String message) {
        super(message);
    }
}
