/*
 * Declares the operations of an mTAN OTP check: whether it applies to the principal, starting an
 * authentication, checking and resending an OTP, and listing or selecting the mTAN token to use.
 */
package com.taldezo.iam.flow.shared.domain.service.mtan;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;

import java.util.List;

/** Service that processes an mTAN OTP. */
public interface MtanOtpCheckingService {

	boolean isApplicableForPrincipal();

	/**
	 * The start and check results are types nested in the implementation class, so callers of this
	 * interface depend on that class as well.
	 */
	MtanOtpCheckingServiceImpl.NewMtanAuthentication startMtanAuthentication();

	MtanOtpCheckingServiceImpl.CheckOtpResult checkOtp(UnverifiedOtp otp);

	boolean resendOtp();

	boolean resendOtpPossible();

	boolean selectMtanToken(String mtanTokenId);

	List<AuthenticationFailed.MtanChoiceToken> getMtanChoices();
}
