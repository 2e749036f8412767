package com.taldezo.iam.common.api.domain.model.store.user.capability;

import com.taldezo.iam.base.api.domain.model.store.capability.Capability;

/**
 * Serves as an overview of the capabilities of a user data store.
 */
public enum UserStoreCapabilities implements Capability {

    /**
     * Finding a user by matching her username is done in a case-insensitive way.
     */
    USERNAME_IGNORE_CASE_SEARCH,
    /**
     * The user storage is able to handle complex queries to find user records.
     */
    COMPLEX_QUERIES,
    /**
     * The user storage is able to match lock state of the user (records).
     */
    MATCH_LOCKING_FIELDS,
    /**
     * The user storage is able to match login statistics fields.
     */
    MATCH_STATISTICS_FIELDS

}
