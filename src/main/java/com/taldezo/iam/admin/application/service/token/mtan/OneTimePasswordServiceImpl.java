/*
 * Creates one-time passwords and verifies answers against them without keeping the plain value.
 * createVerificationContext joins the shared secret, the OTP and an expiry set validityDuration
 * ahead into one string and hashes it. verify rebuilds that string from the answer and the stored
 * expiry, checks it against the stored hash, and reports invalid before expired. Each verification
 * outcome is written to the signing logger. Context creation and verification are both guarded by
 * FeatureDisabledException.checkOptionalPresent on the optional hash function.
 */
package com.taldezo.iam.admin.application.service.token.mtan;

import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordVerificationContext;
import com.taldezo.iam.common.domain.service.exception.FeatureDisabledException;
import com.taldezo.iam.core.domain.model.security.SharedSecret;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.experimental.FieldDefaults;
import lombok.val;

@Builder(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class OneTimePasswordServiceImpl implements OneTimePasswordService {

  private static final ELogger LOG = ELoggerFactory.getLogger(OneTimePasswordServiceImpl.class);

  OneTimePasswordFactory otpFactory;
  TimeProvider timeProvider;
  /**
   * Added to the current instant to give each new context its expiry.
   */
  Duration validityDuration;
  Optional<PasswordHash> hashFunction;
  SharedSecret hashSharedSecret;
  SigningLogger signingLogger;

  @Inject
  public OneTimePasswordServiceImpl(
      final OneTimePasswordFactory otpFactory,
      final TimeProvider timeProvider,
      final Duration validityDuration,
      final Optional<PasswordHash> hashFunction,
      final SharedSecret hashSharedSecret,
      final SigningLogger signingLogger) {
    this.otpFactory = otpFactory;
    this.timeProvider = timeProvider;
    this.validityDuration = validityDuration;
    this.hashFunction = hashFunction;
    this.hashSharedSecret = hashSharedSecret;
    this.signingLogger = signingLogger;
  }

  @Override
  public OneTimePassword create() {
    // The password carries no validity window here. That window is set only when a verification
    // context is built for it.
    val otp = otpFactory.createNonExpiringOneTimePassword();
    LOG.info("OTP created");
    return otp;
  }

  @Override
  public OneTimePasswordVerificationContext createVerificationContext(final Otp otp) {
    FeatureDisabledException.checkOptionalPresent(
        hashFunction,
        "A hash function must be configured in REST to create the OTP verification context.");
    // Computed once and used both inside the hashed string and as the stored expiry. This lets
    // verify rebuild the identical string from the context alone.
    final Date expirationDate = calculateExpirationDate();
    final String plainValue = createPlainValue(otp.rawValue(), expirationDate);
    return new OneTimePasswordVerificationContext(
        hashFunction.orElseThrow().getPasswordHash(plainValue), expirationDate);
  }

  @Override
  public OneTimePasswordVerificationContext createExpiredVerificationContext() {
    // hash of an empty value, already expired at the epoch
    return new OneTimePasswordVerificationContext(
        hashFunction.orElseThrow().getPasswordHash(""), new Date(0));
  }

  @Override
  public OneTimePasswordService.VerificationResult verify(
      final String answer, final OneTimePasswordVerificationContext verification) {
    FeatureDisabledException.checkOptionalPresent(
        hashFunction,
        "A hash function must be configured in REST to create the OTP verification context.");
    // The expiry is rendered through Date.toString, which uses the JVM default time zone. Hashing
    // and verification must therefore run under the same default zone, or the strings differ and
    // the result is INVALID.
    final String plainValue = createPlainValue(answer, verification.getExpirationTime());
    final boolean valid =
        hashFunction.orElseThrow().checkPasswordHash(plainValue, verification.getHash());
    // The hash is checked first, so a wrong answer against an expired context reports INVALID
    // rather than EXPIRED. Only a correct answer can be reported as expired.
    if (!valid) {
      signingLogger.log("OTP verification detected invalid OTP");
      return OneTimePasswordService.VerificationResult.INVALID;
    } else if (verification.isExpiredAt(timeProvider.getCurrentTime())) {
      signingLogger.log("OTP verification detected expired OTP");
      return OneTimePasswordService.VerificationResult.EXPIRED;
    } else {
      signingLogger.log("OTP verification detected valid OTP");
      return OneTimePasswordService.VerificationResult.VALID;
    }
  }

  /**
   * Example: a current instant of 12:00:00 with a five-minute validity gives an expiry of
   * 12:05:00.
   */
  private Date calculateExpirationDate() {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(
        timeProvider.getCurrentInstant().plus(validityDuration).toEpochMilli());
    return calendar.getTime();
  }

  /**
   * The parts are joined with no separators. For example, secret S, OTP 1234 and an expiry
   * rendering as T give S1234T. Changing the order or format makes every stored context hash fail
   * to match.
   */
  private String createPlainValue(final String plainOtp, final Date expirationDate) {
    String value = "";
    value += hashSharedSecret.getValue();
    value += plainOtp;
    value += expirationDate.toString();
    return value;
  }
}
