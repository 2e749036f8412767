/*
 * Translates an AuthenticationResult into an authentication step result, using the factory the
 * caller passes so that the caller picks the factor detail. The checks run in a fixed order and
 * the first match wins. Success is tested before any failure type, and the last two branches
 * handle results that match none of the listed types.
 */
package com.taldezo.iam.flow.shared.domain.model.otp;

import static com.taldezo.iam.flow.api.domain.model.step.GenericStepError.NO_VALID_TOKEN;
import static com.taldezo.iam.flow.shared.domain.model.otp.GenericOtpCheckingStep.GenericOtpStepActions.NEXT_OTP_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.otp.GenericOtpCheckingStep.GenericOtpStepActions.OTP_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.otp.GenericOtpCheckingStep.GenericOtpStepErrors.OTP_EXPIRED;
import static com.taldezo.iam.flow.shared.domain.model.otp.GenericOtpCheckingStep.GenericOtpStepErrors.OTP_WRONG;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;

public final class GenericOtpCheckingResultMapper {

    /**
     * Not instantiable.
     */
    private GenericOtpCheckingResultMapper() {
    }

    public static AuthenticationStepResult mapAuthenticationResult(
        AuthenticationResult result,
        AuthenticationStepResultFactory stepResultFactory
    ) {
        if (result.authenticationSucceeded()) {
            return stepResultFactory.success().build();
        } else if (result.isOfType(AuthenticationFailedToken.TOKEN_REQUIRED)) {
            return stepResultFactory.stay(OTP_REQUIRED).build();
        } else if (result.isOfType(AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED)
            || result.isOfType(AuthenticationFailed.CREDENTIAL_INACTIVE)) {
            // An unassigned or inactive credential is reported with the generic NO_VALID_TOKEN
            // error rather than an OTP error, and no retry is offered.
            return stepResultFactory.fail(NO_VALID_TOKEN).build();
        } else if (result.isOfType(AuthenticationFailedToken.TOKEN_WRONG)) {
            // TOKEN_WRONG ends the step. TOKEN_WRONG_TRY_AGAIN below reports the same OTP_WRONG
            // error but asks for another OTP through failRetry.
            return stepResultFactory.fail(OTP_WRONG).build();
        } else if (result.isOfType(AuthenticationFailedToken.TOKEN_WRONG_TRY_AGAIN)) {
            return stepResultFactory.failRetry(OTP_WRONG, OTP_REQUIRED).build();
        } else if (result.isOfType(AuthenticationFailedToken.TOKEN_EXPIRED)) {
            return stepResultFactory.fail(OTP_EXPIRED).build();
        } else if (result.isOfType(AuthenticationFailedToken.NEXT_TOKEN_REQUIRED)) {
            return stepResultFactory.stay(NEXT_OTP_REQUIRED).build();
        } else if (!result.requiresMoreSteps()) {
            return stepResultFactory.fail(OTP_WRONG).build();
        } else {
            // An unlisted result that still needs more steps cannot be turned into a step result,
            // so mapping stops with a FailureException that includes the result's text.
            throw new FailureException("Unmappable authentication result: " + result);
        }
    }

}
