/*
 * Immutable settings for e-mail identity verification: where the e-mail address is found, how many
 * failed attempts are allowed, how long and how case-sensitively an OTP is valid, and the
 * authentication method. Lombok makes the annotated fields reject null on construction.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;

import java.time.Duration;

import lombok.NonNull;
import lombok.Value;

/**
 * Settings for the e-mail identity verification step.
 */
@Value
public class EmailIdentityVerificationStepSettings {

	@NonNull StringContextDataItemNameConfig emailItem;
	int maxFailedAttempts;
	@NonNull Duration otpValidity;
	boolean otpCaseSensitive;
	@NonNull AuthenticationMethod authMethodId;
}
