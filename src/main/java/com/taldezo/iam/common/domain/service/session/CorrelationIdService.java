package com.taldezo.iam.common.domain.service.session;

import com.taldezo.iam.common.domain.model.request.CorrelationId;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.common.domain.model.session.SessionId;

/**
 * Creates the servers session id to be used for new sessions.
 */
public interface CorrelationIdService {

    /**
     * Generates a (random) unique sessionId. This id should not contain any
     * information that could be used for identification or could be meaningful
     * for an attacker.
     * <p>
     * @return the {@link SessionId} with guaranteed uniqueness
     */
    SessionId determineNewSessionId();

    /**
     * Determines request ID.
     *
     * @return the {@link RequestId}
     */
    RequestId determineRequestId();

    /**
     * Determine correlation id.
     *
     * @return the {@link CorrelationId}
     */
    CorrelationId determineCorrelationId();

}
