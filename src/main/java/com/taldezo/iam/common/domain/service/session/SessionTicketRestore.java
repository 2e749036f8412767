package com.taldezo.iam.common.domain.service.session;

import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;

import java.util.Optional;

/**
 * This service provides restoration of a session based on the value of an session ticket, if the ticket is found and contains the additional session data.
 * If no session can be restored, a new {@link IamSession} should be created.
 *
 * @param <T> IamSession type
 */
public interface SessionTicketRestore<T extends IamSession> {

    /**
     * Restore a session based on the session ticket, if the ticket is found and contains the additional session data.
     *
     * @return the restored {@link IamSession} or an empty Optional if no session could be restored
     * @throws com.taldezo.iam.common.api.domain.model.exception.SessionException if the ticket cannot be verified or read
     */
    Optional<T> restoreSessionFromTicket();

    /**
     * Restore a {@link ReadOnlyIamSessionData} instance based on the session ticket, if the ticket is found and contains the additional session data. If no data
     * could be restored Optional is empty.
     *
     * @return the restored {@link ReadOnlyIamSessionData} or an empty Optional if the ticket is not present/readable
     * @throws com.taldezo.iam.common.api.domain.model.exception.SessionException if the ticket cannot be verified or read
     */
    Optional<ReadOnlyIamSessionData> extractReadOnlyDataFromSessionTicket();

}
