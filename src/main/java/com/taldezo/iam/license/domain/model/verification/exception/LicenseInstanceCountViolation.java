/*
 * A violation carrying the licensed and the counted number of instances, with both numbers also
 * written into its message.
 */
package com.taldezo.iam.license.domain.model.verification.exception;

import com.taldezo.iam.license.domain.service.verification.exception.SystemLicenseViolation;

/**
 * More instances are present than the license allows.
 */
public class LicenseInstanceCountViolation extends SystemLicenseViolation {

    private final int nrOfLicensedInstances;
    private final int nrOfPresentInstances;

    public LicenseInstanceCountViolation(int nrOfLicensedInstances, int nrOfPresentInstances) {
        // For a limit of 2 and 3 instance directories present, the message reads "License allows 2
        // instance(s), but 3 are present".
        super("License allows " + nrOfLicensedInstances + " instance(s), but " + nrOfPresentInstances
            + " are present");
        this.nrOfLicensedInstances = nrOfLicensedInstances;
        this.nrOfPresentInstances = nrOfPresentInstances;
    }

    public int getNrOfLicensedInstances() {
        return nrOfLicensedInstances;
    }

    public int getNrOfPresentInstances() {
        return nrOfPresentInstances;
    }
}
