/*
 * Holds the per-step state of a usernameless QR code login: the current and previous session ids,
 * the current QR code image, how many codes were issued and when the current one was fetched. The
 * session decides whether a new code is due and converts itself to and from a mapified form.
 * refreshQrCode shifts the current session id to previous before storing the new one, so the
 * previous id stays available until clearPreviousSession is called.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * The private required-args constructor takes only the final pollingCache and backs emptySession.
 * The public all-args constructor takes every instance field in declaration order, and demapify
 * relies on that order.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class Airlock2FAUsernamelessQrCodeAuthenticationStepSession implements StepSession {

	private static final String CURRENT_SESSION_ID_KEY = "currentSessionId";
	private static final String PREVIOUS_SESSION_ID_KEY = "previousSessionId";
	private static final String QR_CODE_KEY = "qrCode";
	/**
	 * Stored under a key that differs from the field name.
	 */
	private static final String NUMBER_OF_QR_CODES_KEY = "numQrCode";
	private static final String CURRENT_QR_CODE_FETCHED_AT = "currentQrCodeFetchedAt";

	/**
	 * Mapified under the literal key "pollingCache" instead of a named constant.
	 */
	private final PollingResultCache pollingCache;
	private Optional<Airlock2FASessionId> currentSessionId = Optional.empty();
	private Optional<Airlock2FASessionId> previousSessionId = Optional.empty();
	private Optional<Airlock2FAQrCodeImage> currentQrCode = Optional.empty();
	/**
	 * Counts every issued QR code including the first, so it is one more than the number of
	 * renewals.
	 */
	private int numberOfQrCodes;
	private Optional<Instant> currentQrCodeFetchedAt = Optional.empty();

	public static Airlock2FAUsernamelessQrCodeAuthenticationStepSession emptySession() {
		return new Airlock2FAUsernamelessQrCodeAuthenticationStepSession(new PollingResultCache());
	}

	public boolean isRenewalDue(Airlock2FAUsernamelessStepSettings settings, TimeProvider time,
			Duration qrCodeValidity) {
		// With maxRenewals 2 and a validity of 60s, a renewal is due after the first code once
		// more than 30s have passed. No further renewal is due once three codes have been issued.
		return !maxRenewalsReached(settings.maxRenewals()) && isTimeToRenew(time, qrCodeValidity);
	}

	// the first QR code does not count as a renewal
	private boolean maxRenewalsReached(int maxRenewals) {
		return getNumberOfQrCodes() >= maxRenewals + 1;
	}

	// renew once more than half of the validity has passed
	private boolean isTimeToRenew(TimeProvider time, Duration qrCodeValidity) {
		// If no code has been fetched yet, the check returns true. The comparison is strict, so at
		// exactly half the validity (30s of 60s) it is not yet time.
		return durationSinceLastRefresh(time)
				.map(durationSinceLastRefresh -> durationSinceLastRefresh.compareTo(
						qrCodeValidity.dividedBy(2)) > 0)
				.orElse(true);
	}

	/**
	 * The fetch time and count are updated together with the code, so the next isRenewalDue
	 * measures from this code.
	 */
	public void refreshQrCode(TimeProvider time, Airlock2FASessionId sessionId, Airlock2FAQrCodeImage qrCode) {
		previousSessionId = currentSessionId;
		currentSessionId = Optional.of(sessionId);
		currentQrCode = Optional.of(qrCode);
		currentQrCodeFetchedAt = Optional.of(time.getCurrentInstant());
		numberOfQrCodes++;
	}

	public Airlock2FAAuthLogData getLogData() {
		return Airlock2FAAuthLogData.airlock2FAAuthLogData().withSessionIdIfPresent(currentSessionId);
	}

	public void clearPreviousSession() {
		previousSessionId = Optional.empty();
	}

	private Optional<Duration> durationSinceLastRefresh(TimeProvider time) {
		return currentQrCodeFetchedAt.map(instant -> Duration.between(instant, time.getCurrentInstant()));
	}

	/**
	 * Empty optionals are left out of the map, while the QR code count is always written, so
	 * demapify can read it unconditionally.
	 */
	public MapifiedValues mapify() {
		return MapifiedValuesBuilder.mapifiedValues()
				.putIfPresent(CURRENT_SESSION_ID_KEY, currentSessionId.map(Airlock2FASessionId::getSessionId))
				.putIfPresent(PREVIOUS_SESSION_ID_KEY, previousSessionId.map(Airlock2FASessionId::getSessionId))
				.putIfPresent(QR_CODE_KEY, currentQrCode.map(x -> x.toDataUri().toString()))
				.put(NUMBER_OF_QR_CODES_KEY, numberOfQrCodes)
				.putIfPresent(CURRENT_QR_CODE_FETCHED_AT, currentQrCodeFetchedAt.map(MapificationUtils::mapifyInstant))
				.putIfPresent("pollingCache", pollingCache.mapify())
				.build();
	}

	public static Airlock2FAUsernamelessQrCodeAuthenticationStepSession demapify(MapifiedValues values) {
		return new Airlock2FAUsernamelessQrCodeAuthenticationStepSession(
				PollingResultCache.demapifyPollingCache(values.getOptionalValues("pollingCache")),
				values.<String>getOptional(CURRENT_SESSION_ID_KEY).map(Airlock2FASessionId::airlock2FASessionId),
				values.<String>getOptional(PREVIOUS_SESSION_ID_KEY).map(Airlock2FASessionId::airlock2FASessionId),
				values.<String>getOptional(QR_CODE_KEY).map(Airlock2FAQrCodeImage::ofDataUri),
				(int) values.get(NUMBER_OF_QR_CODES_KEY),
				values.demapifyOptional(CURRENT_QR_CODE_FETCHED_AT, MapificationUtils::demapifyInstant));
	}
}
