/*
 * Immutable set of optional Airlock 2FA identifiers gathered for log output, where every field may
 * be null. Instances start empty or with only an account ID and grow through the Lombok-generated
 * withX copies; the IfPresent variants add a value only when the Optional holds one. toString
 * prints just the fields that are set, each passed through LogUtil.logSafeQuote, in a fixed order.
 * Lombok equality covers all five fields.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.misc.log.LogUtil;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.With;

@SuppressWarnings("PMD.ShortMethodName")
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@With
public final class Airlock2FAAuthLogData {

    @Nullable private final Airlock2FAAccountId accountId;

    @Nullable private final Airlock2FASessionId sessionId;

    @Nullable private final Airlock2FASessionId fallbackSessionId;

    @Nullable private final Airlock2FADeviceId deviceId;

    @Nullable private final Airlock2FAUserPresenceVerification userPresenceVerification;

    /**
     * All fields are null, so toString of this instance yields "()".
     */
    public static Airlock2FAAuthLogData airlock2FAAuthLogData() {
        return new Airlock2FAAuthLogData(null, null, null, null, null);
    }

    @SuppressWarnings("squid:rspec-6355")
    public static Airlock2FAAuthLogData airlock2FAAuthLogData(@NonNull final Airlock2FAAccountId accountId) {

        // Lombok's @NonNull makes a null accountId throw a NullPointerException here rather than
        // giving an account-less instance.
        return new Airlock2FAAuthLogData(accountId, null, null, null, null);

    }

    public Airlock2FAAuthLogData withDeviceIdIfPresent(final Optional<Airlock2FADeviceId> deviceId) {

        // An empty Optional returns this same instance, and a present one goes through the Lombok
        // wither, which replaces only deviceId; the other IfPresent methods below follow the same
        // pattern for their own field.
        return deviceId.map(this::withDeviceId).orElse(this);

    }

    public Airlock2FAAuthLogData withSessionIdIfPresent(final Optional<Airlock2FASessionId> sessionId) {

        return sessionId.map(this::withSessionId).orElse(this);

    }

    public Airlock2FAAuthLogData withFallbackSessionIdIfPresent(final Optional<Airlock2FASessionId> fallbackSessionId) {

        return fallbackSessionId.map(this::withFallbackSessionId).orElse(this);

    }

    public Airlock2FAAuthLogData withUserPresenceVerificationIfPresent(
        final Optional<Airlock2FAUserPresenceVerification> userPresenceVerification) {

        return userPresenceVerification
            .map(this::withUserPresenceVerification)
            .orElse(this);

    }

    public Airlock2FAAuthLogData withAccountIdIfPresent(final Optional<Airlock2FAAccountId> accountId) {

        return accountId.map(this::withAccountId).orElse(this);

    }

    @Override
    public String toString() {

        // Each field becomes a stream of zero or one labelled part, and the parts are flattened
        // and joined, so with only accountId and deviceId set the result is "(accountId = ...,
        // deviceId = ...)" with no entries for the three null fields.
        return Stream.<Stream<String>>of(

            Optional.ofNullable(this.accountId)
                .stream()
                .map(x -> "accountId = " + LogUtil.logSafeQuote(x.getId())),

            Optional.ofNullable(this.sessionId)
                .stream()
                .map(x -> "sessionId = " + LogUtil.logSafeQuote(x.getSessionId())),

            Optional.ofNullable(this.fallbackSessionId)
                .stream()
                .map(x -> "fallbackSessionId = " + LogUtil.logSafeQuote(x.getSessionId())),

            Optional.ofNullable(this.deviceId)
                .stream()
                .map(x -> "deviceId = " + LogUtil.logSafeQuote(x.getId())),

            Optional.ofNullable(this.userPresenceVerification)
                .stream()
                .map(x -> "userPresenceVerification = " + LogUtil.logSafeQuote(x.value())))

            .flatMap(Function.identity())

            .collect(Collectors.joining(", ", "(", ")"));

    }

}
