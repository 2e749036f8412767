/*
 * Decides whether the current user can be asked for Airlock 2FA with some usable device. The
 * user's name leads to the linked Airlock 2FA account id, and then to a pre-authentication
 * request. Its answer is written to the signing log and may end the check early through bypass.
 * Otherwise the allowed factors from config and backend, the devices and the payload-encryption
 * settings are combined into an applicability view. The check then passes only if some device is
 * selectable and, when cooldown is enforced, at least one device is not in cooldown. Every
 * collaborator is a provider resolved at call time.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.elog.api.LogTypes.CONFIGURATION_ERROR;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.OFFLINE_QR_CODE;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceAndFactorApplicability;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPreAuthenticationData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.UserStatus;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.Airlock2FAHasDeviceConditionConfig;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Optional;

import lombok.NonNull;

/**
 * Used to check if User has an Airlock 2FA Account with applicable devices.
 */
@LogicForConfig(Airlock2FAHasDeviceConditionConfig.class)
public final class Airlock2FAHasDeviceCondition implements FlowCondition {

	private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAHasDeviceCondition.class);
	private final Provider<User> user;
	private final Provider<Airlock2FAFactorSet> enabledFactors;
	private final Provider<Airlock2FAUserRepository> repository;
	private final Provider<Airlock2FAPreAuthenticationService> service;
	private final Provider<SigningLogger> signingLogger;
	private final Provider<HelpdeskLogger> helpdeskLogger;
	/**
	 * Supplies the bypass flag and the device settings (cooldown, payload encryption) read during
	 * evaluation.
	 */
	private final Provider<Airlock2FAHasDeviceConditionSettings> settings;

	@Inject
	public Airlock2FAHasDeviceCondition(@NonNull Provider<User> user,
			@NonNull Provider<Airlock2FAFactorSet> enabledFactors,
			@NonNull Provider<Airlock2FAUserRepository> repository,
			@NonNull Provider<Airlock2FAPreAuthenticationService> service,
			@NonNull Provider<SigningLogger> signingLogger,
			@NonNull Provider<HelpdeskLogger> helpdeskLogger,
			@NonNull Provider<Airlock2FAHasDeviceConditionSettings> settings) {
		this.user = user;
		this.enabledFactors = enabledFactors;
		this.repository = repository;
		this.service = service;
		this.signingLogger = signingLogger;
		this.helpdeskLogger = helpdeskLogger;
		this.settings = settings;
	}

	@Override
	public boolean isFulfilled() {
		String iamUsername = user.get().getName();

		// The account lookup goes through the repository keyed by a UserId built from the user's
		// name, not through the remote service.
		Optional<Airlock2FAAccountId> accountId = findAirlock2FAAccountId(iamUsername);
		// No Airlock 2FA account -> device condition not fulfilled
		if (accountId.isEmpty()) {
			LOG.debug(String.format("IAM user %s does not have an Airlock 2FA account", logSafeQuote(iamUsername)));
			return false;
		}

		// One pre-authentication round trip per evaluation, made only when a linked account
		// exists.
		Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer = service.get()
				.preAuthenticate(new Airlock2FAPreAuthenticationData(accountId.get(), iamUsername));

		// Logged before any decision, so every answer is recorded, including those that end in
		// bypass or rejection.
		logPreAuthenticationAnswer(answer);

		// An ALLOW result passes the condition only when bypass is enabled in the settings;
		// otherwise it falls through to the normal authentication and device checks below.
		if (answer.getResult().equals(Airlock2FAPreAuthenticationService.PreAuthenticationResult.ALLOW)) {
			if (settings.get().bypassModeEnabled()) {
				return true;
			}
			LOG.debug(String.format(
					"IAM user %s has bypass mode enabled but bypass mode is disabled in the Airlock2FA settings",
					logSafeQuote(iamUsername)));
		}

		// When the answer does not allow authentication, the device checks are skipped and the
		// condition fails.
		if (!answer.isAuthenticationAllowed()) {
			return false;
		}

		return hasApplicableDevices(iamUsername, accountId.get(), answer);
	}

	private boolean hasApplicableDevices(String iamUsername, Airlock2FAAccountId accountId,
			Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
		Airlock2FADeviceAndFactorApplicability applicability = deviceAndFactorApplicability(answer);
		Airlock2FADeviceSettings deviceSettings = settings.get().deviceSettings();
		// These warnings only report configuration conflicts for QR-capable hardware tokens; they
		// do not change the outcome, which depends on the applicability result.
		if (enabledFactors.get().contains(OFFLINE_QR_CODE)
				&& deviceSettings.payloadEncryptionSettings().requireEncryptedPayloadForHwTokens()) {
			applicability.hardwareTokensCapableOfQrCode().forEach(device -> LOG.warn(
					CONFIGURATION_ERROR,
					"Factor %s is not allowed for hardware device with id \"%s\" because payload encryption is enabled and unencrypted payload for HW tokens is disabled."
							.formatted(OFFLINE_QR_CODE.getDisplayName(), device.getId())));
		}
		// No applicable devices -> device condition not fulfilled
		if (applicability.devicesForSelection().isEmpty()) {
			LOG.debug(String.format("IAM user '%s' with Airlock 2FA account '%s' does not have any applicable devices "
					+ "for factors: %s", logSafeQuote(iamUsername), accountId, applicability));
			return false;
		}

		// The cooldown rejection goes to the helpdesk log rather than debug; "${affectedUser}" is
		// not a format specifier, so String.format leaves it in place for the helpdesk logger.
		if (deviceSettings.cooldownSettings().cooldownConfiguredAndRespected() && allDevicesInCooldown(applicability)) {
			helpdeskLogger.get().log(iamUsername, String.format("IAM user ${affectedUser} with Airlock 2FA account %s"
					+ " does not have any applicable devices which are not in cooldown", logSafeQuote(accountId)));
			return false;
		}

		return true;
	}

	private boolean allDevicesInCooldown(Airlock2FADeviceAndFactorApplicability applicability) {
		// The list is known to be non-empty here, so allMatch cannot pass vacuously; a missing
		// cooldown period falls back to Duration.ZERO, and settings are re-read for each device.
		return applicability.devicesForSelection().stream().allMatch(
				d -> d.isInCooldownPeriod(settings.get().deviceSettings().cooldownSettings().cooldownPeriod().orElse(
						Duration.ZERO)));
	}

	private Optional<Airlock2FAAccountId> findAirlock2FAAccountId(String iamUsername) {
		return repository.get().findBy(userId(iamUsername))
				.map(Airlock2FAUser::getAccountId);
	}

	private Airlock2FADeviceAndFactorApplicability deviceAndFactorApplicability(
			Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
		// Combines the two factor sources with the answer's devices and the encryption settings;
		// the resulting view feeds both the warning check and the device selection.
		return Airlock2FADeviceAndFactorApplicability.builder()
				.allowedFactorsByConfig(enabledFactors.get())
				.allowedFactorsByBackend(answer.getAllowedFactors())
				.devices(answer.getDevices())
				.payloadEncryptionSettings(settings.get().deviceSettings().payloadEncryptionSettings())
				.build();
	}

	private void logPreAuthenticationAnswer(Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
		String userName = user.get().getName();
		// When the answer carries no user status, the log shows "UNKNOWN", for example
		// result/UNKNOWN.
		String status = answer.getUserStatus().map(UserStatus::getValue).orElse("UNKNOWN");

		signingLogger.get().log("Futurae pre-authentication for user: " + quote(userName)
				+ ", returned: " + quote(answer.getResult().getValue() + "/" + status));
	}

	@Override
	public String displayName() {
		// Fixed label for this condition.
		return "Has Airlock 2FA Device";
	}
}
