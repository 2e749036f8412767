/*
 * Signals that a store lacks a required capability, carrying a message built from the store and
 * the capability class.
 */
package com.taldezo.iam.base.api.domain.model.store.exception;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.store.capability.Capability;

/**
 * An exception for a missing {@link Capability}.
 *
 * @see Capability
 * @see com.taldezo.iam.base.api.domain.model.store.CapabilitySource
 */
public class CapabilityException extends ViolationException {

    /**
     * The store appears through its toString and the capability through its fully qualified class
     * name; a null capabilityClass throws NullPointerException at getName.
     */
    private static String format(Object store, Class<? extends Capability> capabilityClass) {
        return String.format("The store %s does not support capability of class %s", store, capabilityClass.getName());
    }

    public CapabilityException(Object store, Class<? extends Capability> capabilityClass) {
        super(format(store, capabilityClass));
    }
}
