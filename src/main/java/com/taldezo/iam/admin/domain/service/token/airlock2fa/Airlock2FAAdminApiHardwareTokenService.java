/*
 * Declares admin-side operations on 2FA hardware tokens: searching by filter, assigning a token to
 * an account, archiving, and synchronizing with passcodes. Search and assignment report failure
 * through a checked exception, while archive and synchronize return an error value instead.
 */
package com.taldezo.iam.admin.domain.service.token.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAdminApiException;
import com.taldezo.iam.factor.domain.model.airlock2fa.HardwareTokenArchiveError;
import com.taldezo.iam.factor.domain.model.airlock2fa.HardwareTokenSynchronizeError;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareTokenSynchronizationPasscodes;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenFilter;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenId;

import java.util.List;
import java.util.Optional;

public interface Airlock2FAAdminApiHardwareTokenService {

    List<Airlock2FAAdminHardwareToken> searchTokens(Airlock2FAHardwareTokenFilter filter) throws Airlock2FAAdminApiException;

    /**
     * Assignment yields a device id for the account, the same id type the device service uses for
     * assignee lookup and unenrolment.
     */
    Airlock2FADeviceId assignTokenToAccount(Airlock2FAAccountId accountId, Airlock2FAHardwareTokenId tokenId) throws Airlock2FAAdminApiException;

    /**
     * An empty Optional carries no error. Callers must inspect the returned value, since no
     * checked exception signals failure here.
     */
    Optional<HardwareTokenArchiveError> archiveToken(Airlock2FAHardwareTokenId tokenId);

    Optional<HardwareTokenSynchronizeError> synchronizeToken(Airlock2FAHardwareTokenId tokenId, Airlock2FAAdminHardwareTokenSynchronizationPasscodes passcodes);
}
