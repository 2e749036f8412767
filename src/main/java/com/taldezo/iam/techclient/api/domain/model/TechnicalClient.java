/*
 * Read-only view of a technical client: the display name as a plain String, description and label
 * as Optional values, plus its lock information.
 */
package com.taldezo.iam.techclient.api.domain.model;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;

import java.util.Optional;

/**
 * A technical client: a system, not a person, that authenticates against IAM.
 */
public interface TechnicalClient extends Entity<TechnicalClient> {

    String getDisplayName();

    Optional<String> getDescription();

    Optional<String> getLabel();

    /**
     * Empty if the client is not locked.
     */
    Optional<LockInfo> getLockInfo();
}
