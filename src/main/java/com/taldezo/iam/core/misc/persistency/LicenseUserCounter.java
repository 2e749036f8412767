package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;

/**
 * Interface must be implemented with count the required users for a license check. It will count the number of users
 * that count for the deployment's license, namely those that shall be managed with the runtime.<br> The enumeration
 * operation is not specified to be stable under mutations of the user base.<br> It may be restricted: Only the first
 * {@code n} entries are expected to be iterated over, remaining users, in particular, may be neglected.
 *
 * @see {@link AuthUserIteratorImpl}
 */
public interface LicenseUserCounter {

    /**
     * Generic limit for efficient user count operations.
     */
    int GENERIC_EFFICIENT_USER_COUNT_LIMIT = 10000;

    /**
     * Obtains the number of persistently stored users that count for the deployment's license.
     */
    int countLicenseRelevantUsers() throws PersisterException;

    /**
     * Obtains what the user count is supposed to limit at, as an upper mark for efficient license checks. Each user
     * count shall not iterate over more than that number of elements. When the number is reached, the user count is
     * safely sufficient and no further users need to be counted.
     *
     * @return an upper count limit.
     */
    int getEfficientUserCountLimit();
}
