/*
 * Immutable log context that starts from an account id and gains optional device, enrollment and
 * activation-flag details, then renders them as one string for log records. Instances are extended
 * through the Lombok with-methods and the helpers below, which return a copy instead of mutating.
 * toString prints only the fields that are set, passing each value through logSafeQuote. Equality
 * covers all six fields.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollmentId;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.With;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;

/**
 * Value Object class containing data used for improving log records.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@With
@EqualsAndHashCode
public final class Airlock2FALogData {

    /**
     * The only field toString reads without a null check, so a null account id makes toString
     * throw NullPointerException.
     */
    private final Airlock2FAAccountId accountId;

    /**
     * Null means not known; it is then left out of the log string.
     */
    @Nullable
    private final Airlock2FADeviceId deviceId;

    @Nullable
    private final Airlock2FAEnrollmentId enrollmentId;

    @Nullable
    private final Boolean activationFlowBindingEnabled;

    @Nullable
    private final Boolean recoveryFlowBindingEnabled;

    /**
     * Not touched by withActivationSettings; only its own with-method sets it.
     */
    @Nullable
    private final Boolean provideActivationCodeShortEnabled;

    public static Airlock2FALogData airlock2FALogData(Airlock2FAAccountId accountId) {
        // Every optional field starts as null, so a fresh instance logs only the account id.
        return new Airlock2FALogData(accountId, null, null, null, null, null);
    }

    public Airlock2FALogData withEnrollmentIdIfPresent(Optional<Airlock2FAEnrollmentId> enrollmentId) {
        // An empty Optional returns this unchanged, so an enrollment id set earlier is kept rather
        // than cleared.
        return enrollmentId.map(this::withEnrollmentId).orElse(this);
    }

    public Airlock2FALogData withActivationSettings(Airlock2FAActivationSettings activationSettings) {
        // Copies only the two binding flags, leaving provideActivationCodeShortEnabled as it was.
        return withActivationFlowBindingEnabled(activationSettings.activationFlowBindingEnabled())
                .withRecoveryFlowBindingEnabled(activationSettings.recoveryFlowBindingEnabled());
    }

    @Override
    public String toString() {
        // Each field becomes a stream of zero or one entries, and flattening drops the empty ones.
        // With only accountId and enrollmentId set, the result is "(accountId = …, enrollmentId =
        // …)".
        return Stream.of(
                    Stream.of("accountId = " + logSafeQuote(accountId.getId())),
                    Optional.ofNullable(deviceId).stream().map(x -> "deviceId = " + logSafeQuote(x.getId())),
                    Optional.ofNullable(enrollmentId).stream().map(x -> "enrollmentId = " + logSafeQuote(x.enrollmentId())),
                    Optional.ofNullable(activationFlowBindingEnabled).stream().map(x -> "activationFlowBindingEnabled = " + logSafeQuote(x)),
                    Optional.ofNullable(recoveryFlowBindingEnabled).stream().map(x -> "recoveryFlowBindingEnabled = " + logSafeQuote(x)),
                    Optional.ofNullable(provideActivationCodeShortEnabled).stream().map(x -> "provideActivationCodeShortEnabled = " + logSafeQuote(x))
                )
                .flatMap(Function.identity())
                .collect(Collectors.joining(", ", "(", ")"));
    }

}
