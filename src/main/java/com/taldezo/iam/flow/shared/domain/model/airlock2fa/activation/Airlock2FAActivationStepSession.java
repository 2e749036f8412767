/*
 * Per-step session for device activation. It holds a PollingResultCache and, once set, the
 * activation session. It starts out empty through emptySession and is filled later by
 * setActivationSession. logData only works after that second call, because it throws while no
 * activation session is present. mapify and demapify store both parts under the keys "session" and
 * "pollingCache".
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FALogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSession;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.Optional;

/**
 * Session for the Airlock2FA device activation:
 * <ul>
 *     <li>The pollingCache is used for the polling.</li>
 *     <li>The activationSession is used for the 2FA device activation.</li>
 * </ul>
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Getter(onMethod_ = @SuppressFBWarnings(justification = "generated code"))
@EqualsAndHashCode
public final class Airlock2FAActivationStepSession implements StepSession {

    private final PollingResultCache pollingCache;
    /**
     * This is the only non-final field. The package-level required-args constructor therefore
     * leaves it out, so every instance built that way starts with it empty.
     */
    private Optional<Airlock2FAActivationSession> activationSession = Optional.empty();

    public static Airlock2FAActivationStepSession emptySession() {
        return new Airlock2FAActivationStepSession(new PollingResultCache());
    }

    public void setActivationSession(Airlock2FAActivationSession activationSession) {
        this.activationSession = Optional.of(activationSession);
    }

    /**
     * Builds log data from the account ID plus the enrollment ID of the activation session.
     * orElseThrow raises NoSuchElementException if setActivationSession was never called.
     */
    public Airlock2FALogData logData() {
        return activationSession
                .map(s -> Airlock2FALogData.airlock2FALogData(s.getAccountId()).withEnrollmentId(s.getEnrollmentId()))
                .orElseThrow();
    }

    /**
     * When no activation session exists, the "session" key is omitted, and demapify then restores
     * an empty Optional. The cache's own mapify result is an Optional as well, so "pollingCache"
     * can also be missing.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent("session", activationSession.map(Airlock2FAActivationSessionMapificationUtil::mapifyAirlock2FAActivationSession))
                .putIfPresent("pollingCache", pollingCache.mapify())
                .build();
    }

    /**
     * Uses the private all-args constructor, so a stored activation session is restored directly
     * without going through setActivationSession.
     */
    public static Airlock2FAActivationStepSession demapify(MapifiedValues values) {
        return new Airlock2FAActivationStepSession(
                PollingResultCache.demapifyPollingCache(values.getOptionalValues("pollingCache")),
                values.demapifyOptional("session", Airlock2FAActivationSessionMapificationUtil::demapifyAirlock2FAActivationSession)
        );
    }
}
