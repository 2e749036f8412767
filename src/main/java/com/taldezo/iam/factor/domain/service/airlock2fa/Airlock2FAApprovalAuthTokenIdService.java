package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenId;

/**
 * Specifies means to load the Airlock 2FA auth token ID.
 */
public interface Airlock2FAApprovalAuthTokenIdService {

    /**
     * Loads and validates the Airlock 2FA auth token ID.
     *
     * @return loaded {@link Airlock2FAAuthTokenId}
     */
    Result<Airlock2FAAuthTokenId, Airlock2FAAuthTokenIdFailure> loadAuthTokenId();

    /**
     * Failure reasons for loadAuthTokenId: the ID is absent, or present but in an invalid format.
     */
    enum Airlock2FAAuthTokenIdFailure {
        NOT_PRESENT,
        INVALID_FORMAT
    }
}
