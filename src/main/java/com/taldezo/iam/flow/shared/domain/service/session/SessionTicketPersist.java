package com.taldezo.iam.flow.shared.domain.service.session;

import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;

/** Service for persisting a session ticket. */
public interface SessionTicketPersist {

    /**
     * Persists the session ticket of the given session.
     */
    void persist(FlowBasedIamSession iamSession);
}
