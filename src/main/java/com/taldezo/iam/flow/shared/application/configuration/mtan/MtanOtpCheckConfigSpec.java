/*
 * Read-only view of the settings an mTAN OTP check needs: the shared basic mTAN settings, the OTP
 * generator, how OTPs are compared and resent, attempt and resend limits, OTP lifetime, and
 * automatic selection of a number or token.
 */
package com.taldezo.iam.flow.shared.application.configuration.mtan;

import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;

import java.time.Duration;

/**
 * Interface which has all configuration specs for mtan otp check related config.
 */
public interface MtanOtpCheckConfigSpec {

  BasicMtanSettings getBasicSettings();

  SecretStringGenerator getOtpGenerator();

  boolean isOtpCaseSensitive();

  boolean isResendSameOtp();

  boolean isAutoSelectSingleNumber();

  int getMaxWrongOtpChecks();

  int getMaxOtpResends();

  Duration getOtpValidity();

  boolean isLastTokenAutomaticallySelected();
}
