/*
 * Holds the state of a mobile-only Airlock 2FA authentication step and turns it into a map of
 * values and back. Setters fill the optional fields as the step learns them. setFuturaeSession
 * builds its session from the account ID, so that ID must be set before it is called. mapify
 * writes each field under a fixed key, and demapify reads the same keys into the private all-args
 * constructor, so the two methods must change together. The polling cache is kept across each
 * mapify and demapify round trip.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileAuthUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FARemainingFactorsAndDevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSessionMapifier;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.mapification.Airlock2FARemainingFactorsAndDevicesMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;
import com.google.common.base.Preconditions;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * The public constructor takes only the polling cache, the one final field; every other field
 * starts at its declared default.
 */
@RequiredArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class Airlock2FAMobileOnlyAuthenticationStepSession implements StepSession {

	/**
	 * These keys are the stored form shared by mapify and demapify. Renaming one stops demapify
	 * from finding values written under the old name. The polling cache key is a literal repeated
	 * in both methods.
	 */
	private static final String ACCOUNTID_KEY = "accountId";
	private static final String FUTURAE_SESSION_KEY = "futuraeSession";
	private static final String URI_KEY = "uri";
	private static final String REMAINING_FACTORS_AND_DEVICES_KEY = "remainingFactorsAndDevices";
	private static final String ALLOWED_FACTORS_KEY = "allowedFactors";
	private static final String DEVICE_ID_KEY = "deviceId";
	private static final String PREAUTH_DONE_KEY = "preauthDone";

	@Getter(AccessLevel.PUBLIC)
	private final PollingResultCache pollingCache;

	@Getter(AccessLevel.PUBLIC)
	private Optional<Airlock2FAAccountId> accountId = Optional.empty();

	@Getter(AccessLevel.PUBLIC)
	private Optional<Airlock2FAFuturaeAuthSession> futuraeAuthSession = Optional.empty();

	@Getter(AccessLevel.PUBLIC)
	private Optional<Airlock2FAMobileAuthUri> approvalUrl = Optional.empty();

	/**
	 * Starts as the no-argument value and is replaced only by setPreAuthInformation or demapify.
	 * Before pre-authentication, remainingDevices and cooldownDevices read from this default.
	 */
	@Getter(AccessLevel.PUBLIC)
	private Airlock2FARemainingFactorsAndDevices remainingFactorsAndDevices = Airlock2FARemainingFactorsAndDevices.remainingFactorsAndDevices();

	/**
	 * Stays empty until setPreAuthInformation runs. While it is empty, mapify leaves the allowed
	 * factors key out of the map.
	 */
	@Getter(AccessLevel.PUBLIC)
	private Airlock2FAFactorSet allowedFactors = Airlock2FAFactorSet.of();

	/**
	 * Has no Lombok getter. Callers read it through getDeviceId, which requires it to be set.
	 */
	private Optional<Airlock2FADeviceId> deviceId = Optional.empty();

	/**
	 * Becomes true through setPreAuthDoneWithBypass, setPreAuthInformation or demapify. No method
	 * here resets it to false.
	 */
	@Getter(AccessLevel.PUBLIC)
	private boolean preauthDone;

	/**
	 * Gives a session with a new, separate polling cache, and every other field at its declared
	 * default.
	 */
	public static Airlock2FAMobileOnlyAuthenticationStepSession emptySession() {
		return new Airlock2FAMobileOnlyAuthenticationStepSession(new PollingResultCache());
	}

	public void setAccountId(@NonNull final Airlock2FAAccountId accountId) {
		this.accountId = Optional.of(accountId);
	}

	public void setFuturaeSession(@NonNull final Airlock2FASessionId sessionId) {
		// The Futurae session embeds the account ID, so setAccountId must run first; otherwise
		// this throws IllegalStateException.
		Preconditions.checkState(accountId.isPresent(), "Airlock 2FA account ID expected to be set at this point");
		// The factor is always MOBILE_ONLY, whatever the caller's flow.
		this.futuraeAuthSession = Optional.of(new Airlock2FAFuturaeAuthSession(accountId.get(), sessionId, Airlock2FAFactor.MOBILE_ONLY));
	}

	public void setApprovalUrl(@NonNull final Airlock2FAMobileAuthUri approvalUrl) {
		this.approvalUrl = Optional.of(approvalUrl);
	}

	public void setDeviceId(@NonNull final Airlock2FADeviceId deviceId) {
		this.deviceId = Optional.of(deviceId);
	}

	/**
	 * Marks pre-authentication done without recording any factors or devices.
	 */
	public void setPreAuthDoneWithBypass() {
		preauthDone = true;
	}

	public void setPreAuthInformation(@NonNull Airlock2FAFactorSet factors,
			@NonNull Airlock2FADeviceSettings deviceSettings, @NonNull Airlock2FADevices allowedDevices) {
		allowedFactors = factors;
		// The remaining devices are derived from deviceSettings and allowedDevices here. The check
		// below depends on this assignment coming first.
		remainingFactorsAndDevices = Airlock2FARemainingFactorsAndDevices.remainingFactorsAndDevices(deviceSettings, allowedDevices);
		// pre-authentication only counts as done when at least one device is still usable
		if (!remainingDevices().isEmpty()) {
			preauthDone = true;
		}
	}

	/**
	 * deviceId has no Lombok getter; this one fails with FailureException instead of returning an
	 * empty Optional.
	 */
	public Airlock2FADeviceId getDeviceId() {
		return deviceId.orElseThrow(() -> new FailureException("Device ID not set"));
	}

	public Airlock2FADevices remainingDevices() {
		return remainingFactorsAndDevices.remainingDevices();
	}

	public Airlock2FADevices cooldownDevices() {
		return remainingFactorsAndDevices.devicesInCooldown();
	}

	/**
	 * Looks only at the cooldown devices held in remainingFactorsAndDevices. An ID that is unknown
	 * or not cooling down gives false.
	 */
	public boolean isDeviceInCooldown(Airlock2FADeviceId deviceId) {
		return cooldownDevices().containsDeviceWithId(deviceId);
	}

	@Override
	public MapifiedValues mapify() {
		// Empty optionals are left out through putIfPresent. The remaining factors and devices,
		// and preauthDone, are always written. Factors are stored as enum names, so a set holding
		// MOBILE_ONLY is written as the list ["MOBILE_ONLY"].
		return MapifiedValuesBuilder.mapifiedValues()
				.putIfPresent("pollingCache", pollingCache.mapify())
				.putIfPresent(ACCOUNTID_KEY, accountId.map(Airlock2FAAccountId::getId))
				.putIfPresent(FUTURAE_SESSION_KEY, futuraeAuthSession.map(Airlock2FAFuturaeAuthSessionMapifier::mapifyAirlock2FAFuturaeAuthSession))
				.putIfPresent(URI_KEY, approvalUrl.map(Airlock2FAMobileAuthUri::uri))
				.put(REMAINING_FACTORS_AND_DEVICES_KEY, Airlock2FARemainingFactorsAndDevicesMapifier.mapify(remainingFactorsAndDevices))
				.putIfNotEmpty(ALLOWED_FACTORS_KEY, allowedFactors.stream().map(Enum::name).toList())
				.putIfPresent(DEVICE_ID_KEY, deviceId.map(Airlock2FADeviceId::getId))
				.put(PREAUTH_DONE_KEY, preauthDone)
				.build();
	}

	/**
	 * A missing optional key comes back as Optional.empty. The remaining factors and devices, and
	 * preauthDone, are read as required values, which matches mapify always writing them.
	 */
	public static Airlock2FAMobileOnlyAuthenticationStepSession demapify(final MapifiedValues values) {
		// The arguments go to the private all-args constructor in field declaration order, so
		// reordering fields requires reordering this list.
		return new Airlock2FAMobileOnlyAuthenticationStepSession(
				PollingResultCache.demapifyPollingCache(values.getOptionalValues("pollingCache")),
				values.transformOptional(ACCOUNTID_KEY, id -> Airlock2FAAccountId.airlock2FAAccountId((String) id)),
				values.demapifyOptional(FUTURAE_SESSION_KEY, Airlock2FAFuturaeAuthSessionMapifier::demapifyAirlock2FAFuturaeAuthSession),
				values.transformOptional(URI_KEY, v -> new Airlock2FAMobileAuthUri((String) v)),
				values.demapifyValue(REMAINING_FACTORS_AND_DEVICES_KEY, Airlock2FARemainingFactorsAndDevicesMapifier::demapify),
				Airlock2FAFactorSet.of(values.<String>getList(ALLOWED_FACTORS_KEY).stream().map(Airlock2FAFactor::valueOf).toList()),
				values.transformOptional(DEVICE_ID_KEY, v -> Airlock2FADeviceId.airlock2FADeviceId((String) v)),
				(Boolean) values.get(PREAUTH_DONE_KEY));
	}

	/**
	 * The log data always starts from the account ID. The device ID and the Futurae session ID are
	 * added only when present, so calling this before setFuturaeSession logs no session ID.
	 */
	public Airlock2FAAuthLogData logData() {
		// Requires an account ID; without one, orElseThrow throws NoSuchElementException.
		return Airlock2FAAuthLogData.airlock2FAAuthLogData(accountId.orElseThrow())
				.withDeviceIdIfPresent(deviceId)
				.withSessionIdIfPresent(futuraeAuthSession.map(Airlock2FAFuturaeAuthSession::getSessionId));
	}
}
