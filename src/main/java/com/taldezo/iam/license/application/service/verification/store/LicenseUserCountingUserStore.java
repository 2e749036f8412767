package com.taldezo.iam.license.application.service.verification.store;

/**
 * A user store that can count the users that count for the license.
 */
public interface LicenseUserCountingUserStore {

    /**
     * The number of users that count for the license. A store may stop counting at
     * {@link #getEfficientUserCountLimit()}, so a result of that size means "at least that many".
     */
    int countLicenseRelevantUsers();

    /**
     * The count up to which {@link #countLicenseRelevantUsers()} is exact.
     */
    int getEfficientUserCountLimit();
}
