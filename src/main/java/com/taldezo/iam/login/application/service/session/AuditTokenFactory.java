package com.taldezo.iam.login.application.service.session;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.login.domain.model.session.AuditToken;

import java.util.Optional;

/**
 * Creates audit tokens for a session.
 */

public interface AuditTokenFactory {

    /**
     * Create an AuditToken.
     *
     * @param userId the UserId associated with the session.
     * @return an AuditToken if available. The result may be empty.
     */
    Optional<AuditToken> createAuditToken(UserId userId);
}
