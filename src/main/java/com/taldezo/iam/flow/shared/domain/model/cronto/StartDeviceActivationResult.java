/*
 * Outcome of starting a device activation: a success carrying an activation session and a
 * challenge, or a failure carrying a reason. The constructor is private, so each instance comes
 * from one of the two factories and has exactly one of those two shapes. isSuccessful tests only
 * whether a challenge is present, and each getter throws FailureException when called on the wrong
 * shape, so callers check isSuccessful first.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@Value
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@ToString(doNotUseGetters = true)
public class StartDeviceActivationResult {
	Optional<CrontoActivationSession> activationSession;
	Optional<CrontoDeviceActivationChallenge> activationChallenge;
	Optional<FailureReason> failureReason;

	/**
	 * A success always has a challenge and a failure never does, so this alone decides the shape.
	 */
	public boolean isSuccessful() {
		return activationChallenge.isPresent();
	}

	public CrontoDeviceActivationChallenge getActivationChallenge() {
		return activationChallenge.orElseThrow(() -> new FailureException("Cannot get challenge from unsuccessful result"));
	}

	public CrontoActivationSession getActivationSession() {
		return activationSession.orElseThrow(() -> new FailureException("Cannot get session from unsuccessful result"));
	}

	public FailureReason getFailureReason() {
		return failureReason.orElseThrow(() -> new FailureException("Cannot get failure reason from successful result"));
	}

	public static StartDeviceActivationResult of(CrontoActivationSession session,
												 CrontoDeviceActivationChallenge challenge) {
		return new StartDeviceActivationResult(Optional.of(session), Optional.of(challenge), Optional.empty());
	}

	public static StartDeviceActivationResult failure(FailureReason reason) {
		return new StartDeviceActivationResult(Optional.empty(), Optional.empty(), Optional.of(reason));
	}

	/**
	 * Reasons a failed start can report.
	 */
	public enum FailureReason {
		CRONTO_OTP_WRONG,

		CRONTO_LETTER_INVALID,

		ILLEGAL_CRONTO_PLATFORM,

		CRONTO_DEVICE_LIMIT_REACHED,

		CRONTO_LETTER_USAGE_LIMIT_REACHED,
	}
}
