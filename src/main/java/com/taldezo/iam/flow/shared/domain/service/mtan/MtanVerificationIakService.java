package com.taldezo.iam.flow.shared.domain.service.mtan;

import com.taldezo.iam.flow.shared.domain.model.mtan.Iak;

/**
 * Verifies an IAK for mTAN token usage.
 * <ul>
 * <li> Removes an IAK once it has been verified successfully.</li>
 * </ul>
 */
public interface MtanVerificationIakService {

    boolean isIakMissing();

    /**
     * Returns whether the given IAK matched for the current user.
     */
    boolean checkIak(Iak iak);
}
