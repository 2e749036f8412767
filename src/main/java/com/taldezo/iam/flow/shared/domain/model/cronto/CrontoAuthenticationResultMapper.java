/*
 * Turns the results of the Cronto checking service into authentication step results. Each map
 * overload picks one outcome: success, stay, retry or failure. It attaches the challenge or the
 * device choices as additional attributes. mapChallenge converts the service challenge into a
 * CrontoAuthChallenge, collapsing rooted platforms into their base platform name. The attribute
 * keys defined here are the names that callers read from the step result.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep.GeneralAuthenticationStepError;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler.PlatformType;
import com.taldezo.iam.core.misc.impl.authen.cronto.CrontoPushDeviceChoice;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep.CrontoAuthStepActions;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep.CrontoAuthStepErrors;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingService.CheckFailureCode;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingService.CrontoCheckResult;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingService.CrontoInitCheckResult;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingService.CrontoServiceChallenge;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingService.PushDeviceSelectionResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class CrontoAuthenticationResultMapper {

	private static final String CHALLENGE_ATTRIBUTE = "challenge";

	private CrontoAuthenticationResultMapper() {
	}

	/**
	 * Map a crontoCheckResult to an authenticationStepResult.
	 *
	 * @param result          the result of checking the cronto response that should be mapped
	 * @param challenge       the currently used challenge
	 * @param stepResultBuilder the builder produce the result
	 * @return the corresponding authenticationStepResult
	 */
	public static AuthenticationStepResult map(
		CrontoCheckResult result,
		CrontoAuthChallenge challenge,
		AuthenticationStepResultFactory stepResultBuilder
	) {
		// A successful result carries no attributes; every other result must hold a failure code,
		// or orElseThrow throws.
		if (result.isSuccess()) {
			return stepResultBuilder.success().build();
		}
		CheckFailureCode failure = result.getFailure().orElseThrow();
		// This is a switch expression over the enum, so a new CheckFailureCode constant fails
		// compilation until it is handled here.
		return switch (failure) {
			case PENDING          -> nextPendingResult(challenge, stepResultBuilder).build();
			// A wrong answer that may be retried returns the same challenge again, so the user
			// answers the cryptogram already shown.
			case WRONG_RETRY      -> stepResultBuilder
				.failRetry(CrontoAuthStepErrors.CRONTO_OTP_WRONG, CrontoAuthStepActions.CRONTO_OTP_REQUIRED)
				.addAdditionalAttribute(CHALLENGE_ATTRIBUTE, challenge)
				.build();
			case WRONG_NO_RETRY   -> stepResultBuilder.fail(CrontoAuthStepErrors.CRONTO_OTP_WRONG).build();
			// A blocked device is reported as the general missing-token error, not as a
			// Cronto-specific one.
			case DEVICE_BLOCKED   -> stepResultBuilder.fail(GeneralAuthenticationStepError.NO_VALID_TOKEN).build();
			case CANCELED         -> stepResultBuilder.fail(CrontoAuthStepErrors.CANCELLED_BY_USER).build();
		};
	}

	/**
	 * Returns the builder unbuilt so callers can add further attributes before building a stay
	 * result that keeps the current challenge.
	 */
	public static AuthenticationStepResultBuilder nextPendingResult(
		CrontoAuthChallenge challenge, AuthenticationStepResultFactory stepResultBuilder
	) {
		return stepResultBuilder
			.stay(CrontoAuthStepActions.CRONTO_OTP_REQUIRED)
			.addAdditionalAttribute(CHALLENGE_ATTRIBUTE, challenge);
	}

	/** Map a crontoInitCheck result to an authenticationStepResult. */
	public static AuthenticationStepResult map(
		CrontoInitCheckResult initResult,
		AuthenticationStepResultFactory stepResultBuilder
	) {
		// The checks run in a fixed order: challenge, then device choices, then failure. A result
		// holding both a challenge and choices therefore asks only for the OTP.
		if (initResult.getChallenge().isPresent()) {
			return crontoOtpRequired(
				initResult.getChallenge()
					.orElseThrow(),
				stepResultBuilder
			);
		}

		if (!initResult.getDeviceChoices().isEmpty()) {
			return stepResultBuilder
				.stay(CrontoAuthStepActions.CRONTO_DEVICE_CHOICE_REQUIRED)
				.addAdditionalAttribute(DEVICE_CHOICES_ATTRIBUTE, toAdditionalAttribute(initResult.getDeviceChoices()))
				.build();
		}

		// A result with no challenge, no choices and no failure matches no case and ends in the
		// exception below.
		if (initResult.getFailure().isPresent()) {
			return stepResultBuilder.fail(GeneralAuthenticationStepError.NO_VALID_TOKEN).build();
		}

		throw new FailureException("Invalid auth init result");
	}

	/** Map a crontoPushDeviceSelection result to an authenticationStepResult. */
	public static AuthenticationStepResult map(
		PushDeviceSelectionResult result,
		AuthenticationStepResultFactory stepResultBuilder
	) {
		// Unlike the init mapping, this has no failure branch. A selection that returns choices
		// again is a retry with CRONTO_DEVICE_CHOICE_FAILED, and an empty result throws.
		if (result.getChallenge().isPresent()) {
			return crontoOtpRequired(
				result.getChallenge().orElseThrow(),
				stepResultBuilder
			);
		}

		if (!result.getDeviceChoices().isEmpty()) {
			return stepResultBuilder
				.failRetry(
					CrontoAuthStepErrors.CRONTO_DEVICE_CHOICE_FAILED,
					CrontoAuthStepActions.CRONTO_DEVICE_CHOICE_REQUIRED
				)
				.addAdditionalAttribute(DEVICE_CHOICES_ATTRIBUTE, toAdditionalAttribute(result.getDeviceChoices()))
				.build();
		}

		throw new FailureException("Invalid push device selection result");
	}

	private static AuthenticationStepResult crontoOtpRequired(
		CrontoServiceChallenge challenge, AuthenticationStepResultFactory stepResultBuilder
	) {
		return stepResultBuilder
			.stay(CrontoAuthStepActions.CRONTO_OTP_REQUIRED)
			.addAdditionalAttribute(CHALLENGE_ATTRIBUTE, mapChallenge(challenge))
			.build();
	}

	/**
	 * The cryptogram image is stored as Base64. The push flag, login id and devices come from the
	 * service wrapper, and the raw challenge and online flag from the inner challenge.
	 */
	public static CrontoAuthChallenge mapChallenge(CrontoServiceChallenge challenge) {
		CrontoChallenge c = challenge.getChallenge();
		return CrontoAuthChallenge.builder()
			.base64Cryptogram(c.getCryptogramForScreen().base64image())
			.secureChannelChallenge(c.getRawChallengeString())
			.onlineValidation(c.isOnlineValidation())
			.pushed(challenge.isPushChallenge())
			.pushLoginId(challenge.getPushLoginId())
			.pushDevices(challenge.getPushDevices().stream().map(CrontoAuthenticationResultMapper::mapDeviceToken).toList())
			.build();
	}

	/**
	 * A null custom name becomes an empty Optional, and a token without a platform type gets no
	 * platform string.
	 */
	private static CrontoPushDevice mapDeviceToken(CrontoDeviceToken crontoDeviceToken) {
		return new CrontoPushDevice(
			crontoDeviceToken.getDeviceIdForDisplay(),
			Optional.ofNullable(crontoDeviceToken.getCustomName()),
			crontoDeviceToken.getPlatformType().map(CrontoAuthenticationResultMapper::mapPlatformType)
		);
	}

	/**
	 * Maps to the name shown to clients, e.g. ROOTED_ANDROID gives "ANDROID". STANDALONE has no
	 * push platform, so it throws.
	 */
	private static String mapPlatformType(PlatformType platformType) {
		return switch (platformType) {
			case WINDOWS, BLACKBERRY, IOS, ANDROID -> platformType.name();
			case ROOTED_IOS -> PlatformType.IOS.name();
			case ROOTED_ANDROID -> PlatformType.ANDROID.name();
			case STANDALONE -> throw new FailureException("Unexpected device platform " + platformType);
		};
	}

	/**
	 * Keys of each entry in the deviceChoices attribute, which is used by both init and selection
	 * results.
	 */
	private static final String DEVICE_CHOICES_ATTRIBUTE = "deviceChoices";
	private static final String CHOICE_ID_KEY = "id";
	private static final String CHOICE_LABEL_KEY = "label";
	private static final String CHOICE_DEFAULT_DEVICE_KEY = "defaultDevice";

	/**
	 * Keeps the input order. Map.of throws on null values, so every choice needs a non-null id and
	 * label.
	 */
	private static List<Map<String, Object>> toAdditionalAttribute(List<CrontoPushDeviceChoice> choices) {
		return choices.stream()
			.map(choice -> Map.<String, Object>of(
				CHOICE_ID_KEY, choice.getDeviceId(),
				CHOICE_LABEL_KEY, choice.getLabel(),
				CHOICE_DEFAULT_DEVICE_KEY, choice.isPreSelected()
			))
			.toList();
	}

}
