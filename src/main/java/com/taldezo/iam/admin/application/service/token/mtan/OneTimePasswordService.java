/*
 * Declares the one-time password operations: creating a password, building a verification context
 * for a given password or an already expired one, and checking an answer against a context, giving
 * one of three outcomes.
 */
package com.taldezo.iam.admin.application.service.token.mtan;

import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordVerificationContext;

public interface OneTimePasswordService {

  enum VerificationResult {
    VALID,
    INVALID,
    EXPIRED
  }

  OneTimePassword create();

  OneTimePasswordVerificationContext createVerificationContext(Otp otp);

  OneTimePasswordVerificationContext createExpiredVerificationContext();

  OneTimePasswordService.VerificationResult verify(
      String answer, OneTimePasswordVerificationContext verification);
}
