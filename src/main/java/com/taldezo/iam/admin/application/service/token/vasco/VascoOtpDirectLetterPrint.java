package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.admin.application.configuration.vasco.VascoLetterGenerator;
import com.taldezo.iam.admin.infrastructure.exception.VascoOtpValidationHelper;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.tokenservice.VascoTokenService;

import lombok.Builder;

import java.io.IOException;

/**
 * Directly renders and sends the printed letter for user view.
 */
@Builder
public class VascoOtpDirectLetterPrint {

    private final VascoLetterGenerator letterGenerator;
    private final VascoTokenService tokenService;
    private final VascoOtpPersistencyService persistencyService;

    /**
     * Directly renders and sends the printed letter for user view.
     *
     * @param userId the user id to render letter
     * @param deviceId the device ID to render letter for
     */
    public void directPrintLetter(String userId, VascoOtpDeviceId deviceId) {
        // loadToken throws if the serial matches no token or several tokens.
        VascoToken token = tokenService.convertToSpecificToken(persistencyService.loadToken(deviceId));
        // The assignment is checked before rendering, so no letter is produced for a user who does
        // not hold the device.
        if (token.getAssignmentForUser(userId) == null) {
            throw VascoOtpValidationHelper.deviceNotAssignedToUserException(userId, deviceId);
        }

        try {
            letterGenerator.renderAndSendReport(token, userId);
        } catch (IOException | EmailServiceException e) {
            throw new FailureException(e);
        }
    }
}
