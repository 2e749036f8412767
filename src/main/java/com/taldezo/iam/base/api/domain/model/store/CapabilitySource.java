package com.taldezo.iam.base.api.domain.model.store;

import com.taldezo.iam.base.api.domain.model.store.capability.Capability;

import java.util.Set;

/**
 * This class provides its capabilities.
 * A capability is different to a feature of an interface because it is a more global property of an instance.
 * E.g. whether a method has an optional argument is implemented and documented as the method parameter whereas
 * the feature of a whole method or interface implementation is not part of a method signature but part of its documentation.
 */
public interface CapabilitySource {
    /**
     * Return the capabilities of this class.
     *
     * @return the supported features of this instance.
     */
    Set<? extends Capability> capabilities();
}
