/*
 * Records the outcome of an OTP check in the user's helpdesk trail. log writes the raw result to
 * the debug log, then picks one trail message: success, wrong OTP, next OTP required or expired
 * OTP. Failure types outside these three write nothing to the trail. Every trail entry is keyed by
 * the id of the principal's known identity.
 */
package com.taldezo.iam.flow.shared.domain.model.otp;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;

public final class OtpCheckingResultLogger {

  private static final ELogger LOG = ELoggerFactory.getLogger(OtpCheckingResultLogger.class);
  private final PrincipalInfo principalInfo;
  private final HelpdeskLogger logger;

  @Inject
  public OtpCheckingResultLogger(PrincipalInfo principalInfo, HelpdeskLogger signingLogger) {
    this.principalInfo = principalInfo;
    this.logger = signingLogger;
  }

  public void log(AuthenticationResult authenticationResult) {
    LOG.debug("Result from authenticator: " + authenticationResult);
    if (authenticationResult.authenticationSucceeded()) {
      logToUserTrail("OTP verification successful.");
    } else if (authenticationResult.isOfType(AuthenticationFailedToken.TOKEN_WRONG)) {
      logToUserTrail("OTP verification failed: OTP incorrect.");
    } else if (authenticationResult.isOfType(AuthenticationFailedToken.NEXT_TOKEN_REQUIRED)) {
      logToUserTrail("OTP verification failed: OTP incorrect, retry.");
    } else if (authenticationResult.isOfType(AuthenticationFailedToken.TOKEN_EXPIRED)) {
      logToUserTrail("OTP verification failed: OTP expired.");
    }
  }

  /**
   * Throws NoSuchElementException when the principal has no known identity, so log must run only
   * after the user is identified, unless the result falls outside the four logged cases.
   */
  private void logToUserTrail(String message) {
    logger.log(
        principalInfo.getKnownIdentity().map(UserIdentity::id).orElseThrow(),
        message);
  }
}
