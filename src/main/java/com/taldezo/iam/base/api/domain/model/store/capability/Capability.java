package com.taldezo.iam.base.api.domain.model.store.capability;

import com.taldezo.iam.base.api.domain.model.store.CapabilitySource;

/**
 * Some feature of a {@link CapabilitySource}.
 * This is an open interface so other modules can add their own implementations.
 * It has nothing to do with system capabilities.
 */
public interface Capability {

    /**
     * Check whether this capability is supported by the given CapabilitySource.
     *
     * @param capabilityProvider The tested CapabilitySource
     * @return true if it has the capability.
     */
    default boolean isSupportedBy(CapabilitySource capabilityProvider) {
        // Membership relies on equals and hashCode. Enum constants compare by identity, so other
        // implementations must define consistent equality.
        return capabilityProvider.capabilities().contains(this);
    }
}
