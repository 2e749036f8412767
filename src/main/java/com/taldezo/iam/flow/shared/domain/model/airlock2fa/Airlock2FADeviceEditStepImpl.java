/*
 * Lets a flow step show and rename the display name of the Airlock 2FA device held in the current
 * device flow attribute. Reading the name goes through the user information service, using the
 * account ID of the current user. A rename is first validated, then written through the device
 * management service, and then recorded in both the signing and the helpdesk log. Every action
 * except validateAndContinue stays on this step with the edit-possible action, so the user can
 * rename as often as they like, while validateAndContinue just reports success.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FALogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiDeviceManagementService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FADeviceEditStepConfig;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

@LogicForConfig(Airlock2FADeviceEditStepConfig.class)
public class Airlock2FADeviceEditStepImpl implements Airlock2FADeviceEditStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FADeviceEditStepImpl.class);

	private final Validator<Airlock2FADeviceEditData> deviceEditValidator;
	private final Airlock2FAAuthApiDeviceManagementService deviceManagementService;

	/**
	 * The current device ID, the user information service and the user are all read through get()
	 * at each use rather than at construction time.
	 */
	private final Provider<Airlock2FACurrentDeviceIdFlowAttribute> currentDeviceId;
	private final Provider<Airlock2FAUserInformationService> userInformationService;
	private final SigningLogger signingLogger;
	private final HelpdeskLogger helpdeskLogger;

	private final Provider<Airlock2FAUser> user;

	@Inject
	@Builder
	public Airlock2FADeviceEditStepImpl(Validator<Airlock2FADeviceEditData> deviceEditValidator,
			Airlock2FAAuthApiDeviceManagementService deviceManagementService,
			Provider<Airlock2FACurrentDeviceIdFlowAttribute> currentDeviceId,
			Provider<Airlock2FAUserInformationService> userInformationService, SigningLogger signingLogger,
			HelpdeskLogger helpdeskLogger, Provider<Airlock2FAUser> user) {
		this.deviceEditValidator = deviceEditValidator;
		this.deviceManagementService = deviceManagementService;
		this.currentDeviceId = currentDeviceId;
		this.userInformationService = userInformationService;
		this.signingLogger = signingLogger;
		this.helpdeskLogger = helpdeskLogger;
		this.user = user;
	}

	@Override
	public StepResult initialize() {
		// Sends the device's current name as the "displayName" attribute; a FailureException from
		// the lookup propagates if the user is unknown.
		return stepResultFactory().stay(Airlock2FADeviceEditStep.Airlock2FADeviceEditStepActions.AIRLOCK_2FA_DEVICE_EDIT_POSSIBLE)
				.addAdditionalAttribute("displayName", currentDeviceDisplayNameValue().getValue())
				.build();
	}

	@Override
	public StepResult retrieveCurrentDisplayName() {
		// Unlike initialize, returns the device ID together with its name as result data instead
		// of as an attribute.
		return stepResultFactory().stay(Airlock2FADeviceEditStep.Airlock2FADeviceEditStepActions.AIRLOCK_2FA_DEVICE_EDIT_POSSIBLE)
				.resultData(Airlock2FADeviceEditStep.Airlock2FADeviceCurrentData.airlock2FADeviceData(currentDeviceId.get().getDeviceId(), currentDeviceDisplayNameValue()))
				.build();
	}

	private Airlock2FADeviceDisplayName currentDeviceDisplayNameValue() {
		// Looks up the user by account ID and takes the name stored for the current device; an
		// empty lookup throws FailureException naming that account ID.
		return userInformationService.get().getUser(user.get().getAccountId())
				.map(userInfo -> userInfo.deviceDisplayName(currentDeviceId.get().getDeviceId()))
				.orElseThrow(
						() -> new FailureException(
								String.format("User with Airlock 2FA ID '%s' not found", user.get().getAccountId()))
				);
	}

	@Override
	public StepResult registerDisplayNameChange(String providedDisplayName) {
		// Read once, so validation, the change itself and the log data all refer to the same
		// device.
		Airlock2FADeviceId deviceId = currentDeviceId.get().getDeviceId();
		// The validator sees both the target device and the proposed name, so its rules may depend
		// on the device.
		ValidationResult validationResult = deviceEditValidator
				.validate(Airlock2FADeviceEditData.builder()
						.deviceId(deviceId)
						.displayName(providedDisplayName)
						.build()
				);
		// An invalid name fails with a retry on the same action and changes nothing, returning the
		// old name (read again from the user service) plus the validation details.
		if (!validationResult.isValid()) {
			LOG.debug(String.format("Provided display name %s is not valid", LogUtil.quote(providedDisplayName)));
			return stepResultFactory().failRetry(GenericStepError.VALIDATION_FAILED, Airlock2FADeviceEditStep.Airlock2FADeviceEditStepActions.AIRLOCK_2FA_DEVICE_EDIT_POSSIBLE)
					.addAdditionalAttribute("displayName", currentDeviceDisplayNameValue().getValue())
					.resultData(new ValidationStepResultData(validationResult)).build();
		}
		// Only reached once validation has passed.
		deviceManagementService.modifyDeviceDisplayName(deviceId,
				Airlock2FADeviceDisplayName.airlock2FADeviceDisplayName(providedDisplayName)
		);

		// The log data attaches the account and device IDs to both audit entries below.
		Airlock2FALogData logData = Airlock2FALogData.airlock2FALogData(user.get().getAccountId()).withDeviceId(deviceId);
		// The signing entry names the IAM user ID, not the account ID.
		signingLogger.log("User %s changed display name of Airlock 2FA device to %s %s", LogUtil.quote(user.get().getIamUserId()), LogUtil.quote(providedDisplayName), logData);
		helpdeskLogger.log(user.get().getIamUserId(), "Changed display name of Airlock 2FA device to %s %s", LogUtil.quote(providedDisplayName), logData);

		// Echoes the submitted name rather than reading it back from the service.
		return stepResultFactory().stay(Airlock2FADeviceEditStep.Airlock2FADeviceEditStepActions.AIRLOCK_2FA_DEVICE_EDIT_POSSIBLE)
				.addAdditionalAttribute("displayName", providedDisplayName)
				.build();
	}

	@Override
	public StepResult validateAndContinue() {
		// Ends the step with success without any further check.
		return stepResultFactory().success().build();
	}

	@Override
	public String getDescription() {
		return "Airlock 2FA Device Edit Step";
	}
}
