package com.taldezo.iam.flow.shared.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPayloadEncryptionSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.function.Supplier;

/**
 * Saves the authTokenId of a successfully used Airlock 2FA factor.
 */
public class Airlock2FAAuthTokenIdService {

	private final Provider<MultiFlowType> multiFlowType;
	private final Provider<Airlock2FAUserInformationService> userInformationService;
	private final Provider<Airlock2FAFlowSessionAttributesService> attributesService;
	private final Provider<Airlock2FAPayloadEncryptionSettings> payloadEncryptionSettings;

	@Inject
	public Airlock2FAAuthTokenIdService(Provider<MultiFlowType> multiFlowType,
			Provider<Airlock2FAUserInformationService> userInformationService,
			Provider<Airlock2FAFlowSessionAttributesService> attributesService,
			Provider<Airlock2FAPayloadEncryptionSettings> payloadEncryptionSettings) {

		this.multiFlowType = multiFlowType;
		this.userInformationService = userInformationService;
		this.attributesService = attributesService;
		this.payloadEncryptionSettings = payloadEncryptionSettings;
	}

	/**
	 * Saves the authTokenId after an Airlock 2FA factor was used successfully, if the current flow is eligible.
	 *
	 * @param factor The Airlock 2FA factor that was used successfully.
	 * @param accountId The accountId to which the used authtoken belongs.
	 * @param deviceId The deviceId of the device where the authtoken was registered.
	 */
	public void handleSuccessfulUsage(Airlock2FAFactor factor, Airlock2FAAccountId accountId, Airlock2FADeviceId deviceId) {
		// The allowed factors are passed lazily, so the user lookup only runs when the flow is
		// eligible.
		saveAuthTokenId(factor, deviceId,
				() -> determineAllowedFactors(accountId, deviceId));
	}

	/**
	 * Saves the authTokenId after an Airlock 2FA factor was used successfully, if the current flow is eligible.
	 *
	 * @param factor The Airlock 2FA factor that was used successfully.
	 * @param userInfo The user info.
	 * @param deviceId The deviceId of the device where the authtoken was registered.
	 */
	public void handleSuccessfulUsage(Airlock2FAFactor factor, Airlock2FAUserInformation userInfo, Airlock2FADeviceId deviceId) {
		saveAuthTokenId(factor, deviceId,
				() -> determineAllowedFactors(deviceId, userInfo));
	}

	private void saveAuthTokenId(Airlock2FAFactor factor, Airlock2FADeviceId deviceId, Supplier<Airlock2FAFactorSet> allowedFactors) {
		// Only AUTHENTICATION_AND_AUTHORIZATION and USER_SELF_REG flows save the authTokenId. All
		// others return before any lookup.
		if (!isEligibleFlow()) {
			return;
		}

		attributesService.get().saveAuthTokenId(factor, deviceId, allowedFactors.get());
	}

	private boolean isEligibleFlow() {
		return multiFlowType.get() == KnownMultiFlowType.AUTHENTICATION_AND_AUTHORIZATION
				|| multiFlowType.get() == KnownMultiFlowType.USER_SELF_REG;
	}

	private Airlock2FAFactorSet determineAllowedFactors(Airlock2FAAccountId accountId, Airlock2FADeviceId deviceId) {
		// Throws NoSuchElementException if no user information exists for the account, so nothing
		// is saved.
		return determineAllowedFactors(deviceId, userInformationService.get().getUser(accountId).orElseThrow());
	}

	private Airlock2FAFactorSet determineAllowedFactors(Airlock2FADeviceId deviceId, Airlock2FAUserInformation userInformation) {
		Airlock2FAFactorSet allowedFactors = Airlock2FAFactorSet.of(userInformation.getAllowedFactors());
		// If the user has no device with this ID, the fallback of all user factors leaves the
		// intersection equal to the user's allowed factors.
		Airlock2FAFactorSet deviceFactors = userInformation.getAuthDevices().deviceWithId(deviceId)
				.map(device -> device.getSupportedFactors(payloadEncryptionSettings.get()))
				.orElse(Airlock2FAFactorSet.allAirlock2FAUserFactors());
		// Keeps only the factors that are both allowed for the user and supported by the device.
		// For example, allowed {A, B} and device {B, C} give {B}.
		return allowedFactors.intersect(deviceFactors);
	}
}
