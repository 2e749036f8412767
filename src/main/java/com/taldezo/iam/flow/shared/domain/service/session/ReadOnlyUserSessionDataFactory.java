/*
 * Defines how a lazily loaded user session is turned into read-only user session data.
 */
package com.taldezo.iam.flow.shared.domain.service.session;

import com.taldezo.iam.common.domain.model.session.ReadOnlyUserSessionData;
import com.taldezo.iam.flow.shared.domain.model.session.LazyUserSession;

import java.util.Optional;

/** Factory for instances of {@link ReadOnlyUserSessionData}. */
public interface ReadOnlyUserSessionDataFactory {

    /**
     * Returns an Optional, so callers must handle the case where no user session data can be
     * produced.
     */
    Optional<ReadOnlyUserSessionData> readOnlyUserSessionData(LazyUserSession lazyUserSession);
}
