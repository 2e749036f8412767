package com.taldezo.iam.flow.shared.domain.service.oath;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.CredentialBean;

/**
 * Service that is responsible to save the values, that are necessary to validate OTPs.
 */
public interface OathOtpPersistingService {
    /**
     * Provides the functionality of persisting OATH OTP data to the data layer, so that it can be reused later to
     * validate OTPs.
     * @param userId id of the user that the data belongs to.
     * @param credential the data.
     * @throws PersisterException - If the data can not be persisted.
     */
    void persist(UserId userId, CredentialBean credential) throws PersisterException;
}
