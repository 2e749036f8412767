/*
 * Records why and how the current day falls outside a license's validity, keeping the reason and
 * the three days so callers can act on them without parsing text. The message is built once from
 * the same values and handed to the SystemLicenseViolation constructor. SystemLicenseVerifier
 * picks a _PERIOD reason exactly when both bounds are set, and the message then shows the whole
 * period.
 */
package com.taldezo.iam.license.domain.model.verification.exception;

import com.taldezo.iam.license.domain.model.date.LicenseDate;
import com.taldezo.iam.license.domain.service.verification.exception.SystemLicenseViolation;

/**
 * The current day lies outside the license's validity. The {@code _PERIOD} reasons are used when
 * the license has both a first and a last valid day.
 */
public class LicenseDateViolation extends SystemLicenseViolation {

    public enum LicenseDateViolationReason {
        DATE_EXPIRED, DATE_EXPIRED_PERIOD, DATE_NOT_YET_VALID, DATE_NOT_YET_VALID_PERIOD
    }

    private final LicenseDateViolationReason reason;
    private final LicenseDate currentDate;
    private final LicenseDate validFrom;
    private final LicenseDate validUntil;

    public LicenseDateViolation(LicenseDateViolationReason reason, LicenseDate currentDate, LicenseDate validFrom,
                                LicenseDate validUntil) {
        // The message comes from a static method because no instance field can be set before the
        // super call.
        super(message(reason, currentDate, validFrom, validUntil));
        this.reason = reason;
        this.currentDate = currentDate;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
    }

    private static String message(LicenseDateViolationReason reason, LicenseDate currentDate, LicenseDate validFrom,
                                  LicenseDate validUntil) {
        // The switch expression must cover every constant, so adding a reason forces a new case
        // here. DATE_EXPIRED prints only validUntil and DATE_NOT_YET_VALID only validFrom, so the
        // missing bound never shows. The _PERIOD texts print both bounds, which is why they are
        // chosen only when both are set.
        return switch (reason) {
            case DATE_EXPIRED -> "License expired on " + validUntil + " (today is " + currentDate + ")";
            case DATE_NOT_YET_VALID -> "License is not valid before " + validFrom + " (today is " + currentDate + ")";
            case DATE_EXPIRED_PERIOD, DATE_NOT_YET_VALID_PERIOD ->
                "License is only valid from " + validFrom + " until " + validUntil + " (today is " + currentDate + ")";
        };
    }

    public LicenseDateViolationReason getReason() {
        return reason;
    }

    public LicenseDate getCurrentDate() {
        return currentDate;
    }

    /**
     * {@code null} when the license has no first valid day.
     */
    public LicenseDate getValidFrom() {
        return validFrom;
    }

    /**
     * {@code null} when the license has no last valid day.
     */
    public LicenseDate getValidUntil() {
        return validUntil;
    }
}
