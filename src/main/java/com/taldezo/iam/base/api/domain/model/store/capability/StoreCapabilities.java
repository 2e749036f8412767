package com.taldezo.iam.base.api.domain.model.store.capability;

/**
 * Fine granular optional features of stores.
 * Stores can signal them by supplying them via
 * {@link com.taldezo.iam.base.api.domain.model.store.CapabilitySource#capabilities()}.
 */
public enum StoreCapabilities implements Capability {
    /**
     * Whether the store supports {@link com.taldezo.iam.base.api.domain.model.store.RestoringStore}.
     */
    RESTORE,
    /**
     * Whether the store supports {@link com.taldezo.iam.base.api.domain.model.store.IdentityChangingStore}.
     */
    CHANGE_IDENTITY,
    /**
     * Whether the writes guarantee save storage
     */
    ATOMIC,
    /**
     * Whether the elements are ordered
     */
    ORDERING,
    /**
     * Whether the store supports generic case-insensitive search
     */
    GENERIC_IGNORE_CASE_SEARCH
}
