/*
 * Holds the per-user state of an email OTP authentication step: the target address, the current
 * OTP, and counters for failed attempts and resends. A session starts from emptySession, gets its
 * address and OTP through initialize, and is updated by increaseFailedAttempts and handleResend.
 * mapify and demapify convert it to and from MapifiedValues under the same four keys.
 */
package com.taldezo.iam.flow.shared.domain.model.step.email;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.domain.model.otp.OtpMapifier;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Optional;

/**
 * The constructor is private, so instances come only from emptySession or demapify.
 */
@AllArgsConstructor(access = PRIVATE)
@Getter
public final class EmailOtpAuthenticationStepSession implements StepSession {

    private static final String ADDRESS_KEY = "address";
    private static final String OTP_KEY = "otp";
    private static final String FAILS_KEY = "fails";
    private static final String RESENDS_KEY = "resends";

    private Optional<EmailAddress> emailAddress;
    private Optional<OneTimePassword> otp;
    private int failedAttempts;
    private int resends;

    public static EmailOtpAuthenticationStepSession emptySession() {
        return new EmailOtpAuthenticationStepSession(Optional.empty(), Optional.empty(), 0, 0);
    }

    /**
     * This leaves failedAttempts and resends untouched, and calling it again overwrites both the
     * address and the OTP.
     */
    public void initialize(EmailAddress email, OneTimePassword expiringOtp) {
        emailAddress = Optional.of(email);
        otp = Optional.of(expiringOtp);
    }

    public void increaseFailedAttempts() {
        failedAttempts++;
    }

    /**
     * Only the newest OTP is kept, and the previous one is discarded.
     */
    public void handleResend(OneTimePassword newOtp) {
        resends++;
        otp = Optional.of(newOtp);
    }

    public MapifiedValues mapify() {
        // An absent address or OTP is left out of the map, while both counters are always written.
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(ADDRESS_KEY, emailAddress.map(EmailAddress::value))
                .putIfPresent(OTP_KEY, otp.map(OtpMapifier::mapifyOtp))
                .put(FAILS_KEY, failedAttempts)
                .put(RESENDS_KEY, resends)
                .build();
    }

    public static EmailOtpAuthenticationStepSession demapify(MapifiedValues values) {
        // The stored address is parsed again; a value that no longer parses becomes an empty
        // Optional.
        return new EmailOtpAuthenticationStepSession(values.<String>getOptional(ADDRESS_KEY).flatMap(EmailAddress::emailAddress),
                values.demapifyOptional(OTP_KEY, OtpMapifier::demapifyOtp),
                values.get(FAILS_KEY),
                values.get(RESENDS_KEY));
    }
}
