package com.taldezo.iam.flow.shared.domain.model.step.mtan;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.domain.model.otp.OtpMapifier;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Optional;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.demapifyEnumOfClass;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static java.util.Optional.empty;
import static java.util.Optional.of;

/**
 * Mutable state of one mTAN verification, persisted by mapify and rebuilt by demapify. Equality
 * covers every instance field.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class MtanVerificationStepSession implements StepSession {

    /**
     * These are persisted keys, so renaming one stops it matching sessions already stored under
     * the old name.
     */
    private static final String MAX_OTP_RETRIES_KEY = "maxOtpRetries";
    private static final String MAX_OTP_RESENDS_KEY = "maxOtpResends";
    private static final String IAK_VERIFICATION_REQUIRED_KEY = "iakVerificationRequired";
    private static final String STATE_KEY = "state";
    private static final String NUMBER_KEY = "number";
    private static final String OTP_KEY = "otp";
    private static final String FAILED_ATTEMPTS_KEY = "failedAttempts";
    private static final String NUM_RESENDS_KEY = "numResends";

    /**
     * Field order fixes the parameter order of the Lombok all-args constructor that demapify
     * calls. Reordering two int fields would swap their values without any compile error.
     */
    private final int maxOtpRetries;
    private final int maxOtpResends;
    private final boolean iakVerificationRequired;
    private State state = State.NOT_STARTED;
    private Optional<String> number = empty();
    private Optional<OneTimePassword> otp = empty();
    private int failedAttempts;
    private int numResends;

    /**
     * Initial config based on {@link MtanVerificationSettings}
     * @param settings
     */
    public MtanVerificationStepSession(MtanVerificationSettings settings) {
        maxOtpRetries = settings.getMaxWrongOtpChecks();
        maxOtpResends = settings.getMaxOtpResends();
        iakVerificationRequired = settings.isIakRequired();
    }

    /**
     * Set state {@link State#OTP_REQUIRED} and store the destination number and the {@link OneTimePassword}
     * @param number
     * @param otp
     */
    public void startOtpVerification(String number, OneTimePassword otp) {
        // The counters are not reset here, so failed attempts and resends carry over if
        // verification is started again.
        this.number = of(number);
        this.otp = of(otp);
        this.state = State.OTP_REQUIRED;
    }

    /**
     * Tells if the current state is {@link State#OTP_REQUIRED}
     * @return true if the current state is {@link State#OTP_REQUIRED}
     */
    public boolean isOtpCheckExpected() {
        return state == State.OTP_REQUIRED;
    }

    /**
     * Tells if the current state is {@link State#IAK_REQUIRED}
     * @return true if the current state is {@link State#IAK_REQUIRED}
     */
    public boolean isIakCheckExpected() {
        return state == State.IAK_REQUIRED;
    }

    /**
     * Tells if this instance has a {@link OneTimePassword}
     * @return true if this instance has a {@link OneTimePassword}
     */
    public boolean hasOtp() {
        return otp.isPresent();
    }

    /**
     * Set the state to {@link State#IAK_REQUIRED} if IAK verification is required.
     */
    public void requireIakIfConfigured() {
        // Without IAK the state stays as it was, for example OTP_REQUIRED. This class itself never
        // sets COMPLETED.
        if (iakVerificationRequired) {
            this.state = State.IAK_REQUIRED;
        }
    }

    /**
     * Increase failed OTP attempts by one.
     */
    public void increaseFailedAttempts() {
        failedAttempts++;
    }

    /**
     * Tells if the number of failed OTP attempts <= the configured max retries
     * @return true if failed OTP attempts <= max retries
     */
    public boolean hasMoreOtpAttempts() {
        // The bound is inclusive. With maxOtpRetries 3 this is true for 0 to 3 failures and false
        // from the fourth.
        return failedAttempts <= maxOtpRetries;
    }

    /**
     * Tells if the resending of an OTP is possible
     * @return true if the current resends is < than the configured max resends
     */
    public boolean isResendPossible() {
        // The bound is exclusive. With maxOtpResends 2, resends are possible at counts 0 and 1,
        // and a value of 0 disables resending.
        return numResends < maxOtpResends;
    }

    /**
     * Replace the current OTP
     * @param otp
     */
    public void replaceOtp(OneTimePassword otp) {
        // State, number and both counters are left unchanged.
        this.otp = Optional.of(otp);
    }

    /**
     * Increase current OTP resends by one.
     */
    public void increaseNumResends() {
        numResends++;
    }

    /**
     * An empty number or OTP is left out of the map, and demapify reads it back as empty.
     */
    public MapifiedValues mapify() {
        return mapifiedValues()
                .put(MAX_OTP_RETRIES_KEY, maxOtpRetries)
                .put(MAX_OTP_RESENDS_KEY, maxOtpResends)
                .put(IAK_VERIFICATION_REQUIRED_KEY, iakVerificationRequired)
                .put(STATE_KEY, state.name())
                .putIfPresent(NUMBER_KEY, number)
                .putIfPresent(OTP_KEY, otp.map(OtpMapifier::mapifyOtp))
                .put(FAILED_ATTEMPTS_KEY, failedAttempts)
                .put(NUM_RESENDS_KEY, numResends)
                .build();
    }

    public static MtanVerificationStepSession demapify(MapifiedValues m) {
        return new MtanVerificationStepSession(
                m.get(MAX_OTP_RETRIES_KEY),
                m.get(MAX_OTP_RESENDS_KEY),
                m.get(IAK_VERIFICATION_REQUIRED_KEY),
                demapifyEnumOfClass(m.get(STATE_KEY), State.class),
                m.getOptional(NUMBER_KEY),
                m.demapifyOptional(OTP_KEY, OtpMapifier::demapifyOtp),
                m.get(FAILED_ATTEMPTS_KEY),
                m.get(NUM_RESENDS_KEY)
        );
    }

    /**
     * States are persisted by name(), so renaming a constant breaks demapify for sessions already
     * stored.
     */
    public enum State {
        NOT_STARTED,
        OTP_REQUIRED,
        IAK_REQUIRED,
        COMPLETED;
    }
}
