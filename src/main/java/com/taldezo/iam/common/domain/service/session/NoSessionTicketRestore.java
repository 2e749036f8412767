package com.taldezo.iam.common.domain.service.session;

import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;

import java.util.Optional;

/**
 * Session ticket restore that never finds a session ticket: nothing is ever restored.
 *
 * @param <T> IamSession type
 * @see com.taldezo.iam.common.domain.service.session.SessionTicketRestore
 */
public final class NoSessionTicketRestore<T extends IamSession> implements SessionTicketRestore<T> {

    /**
     * Always empty, so callers always fall back to their no-ticket path, such as creating a new
     * session.
     */
    @Override
    public Optional<T> restoreSessionFromTicket() {
        return Optional.empty();
    }

    /**
     * Always empty as well; no ticket data is ever read.
     */
    @Override
    public Optional<ReadOnlyIamSessionData> extractReadOnlyDataFromSessionTicket() {
        return Optional.empty();
    }
}
