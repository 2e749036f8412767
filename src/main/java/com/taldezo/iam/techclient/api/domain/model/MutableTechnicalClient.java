/*
 * Writable counterpart of TechnicalClient, with setters for display name, description and label
 * and with lock and unlock changing the lock information.
 */
package com.taldezo.iam.techclient.api.domain.model;

/**
 * A technical client whose changes are saved with it, e.g. by a change interceptor before an insert or update.
 */
public interface MutableTechnicalClient extends TechnicalClient {

    void setDisplayName(String displayName);

    void setDescription(String description);

    void setLabel(String label);

    /**
     * Locks the client now with the given reason, replacing any earlier lock.
     */
    void lock(String reason);

    void unlock();
}
