package com.taldezo.iam.common.domain.model.password;

import static com.taldezo.iam.base.misc.date.LocalDateHelper.toDate;
import static com.taldezo.iam.base.misc.date.LocalDateHelper.toLocalDateTime;
import static java.time.LocalDateTime.now;

import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.time.Duration;
import java.util.Date;
import java.util.Optional;

@Builder
@Getter
@ToString
@EqualsAndHashCode(doNotUseGetters = true)
public final class PasswordValidity {

    /**
     * indicates if a password change is required
     */
    private final boolean changeRequired;

    /**
     * Flag to indicate whether the password is expired. This may be for different reasons.
     */
    private final boolean passwordExpired;

    /**
     * The next enforced password change date
     */
    private final Optional<Date> nextEnforcedPasswordChange;

    /**
     * Last password change date
     */
    private final Optional<Date> lastPasswordChange;

    /**
     * Allowed validity duration of a password, counted from the last password change
     */
    private final Optional<Duration> allowedPasswordValidityDuration;

    public PasswordValidity(final boolean changeRequired, final boolean passwordExpired,
            final Optional<Date> nextEnforcedPasswordChange, final Optional<Date> lastPasswordChange,
            final Optional<Duration> allowedPasswordValidityDuration) {
        this.changeRequired = changeRequired;
        this.passwordExpired = passwordExpired;
        // missing optionals are treated as empty
        this.nextEnforcedPasswordChange = nextEnforcedPasswordChange != null ? nextEnforcedPasswordChange
                : Optional.empty();
        this.lastPasswordChange = lastPasswordChange != null ? lastPasswordChange : Optional.empty();
        this.allowedPasswordValidityDuration = allowedPasswordValidityDuration != null ? allowedPasswordValidityDuration
                : Optional.empty();
    }

    /**
     * Indicates if a password change is required or if the password is already expired
     */
    public boolean isChangeRequired() {
        // An expired password always counts as requiring a change, even when the changeRequired
        // flag is false.
        return changeRequired || isPasswordExpired();
    }

    /**
     * Indicates if the password is expired.
     *
     * This is true if the expired flag is set, if the date when an enforced change has to be performed is passed
     * or if the last password change for the user is too old
     */
    public boolean isPasswordExpired() {
        return passwordExpired || nextEnforcementDateExpired() || lastPasswordChangeExpired();
    }

    /**
     * A date exactly equal to now is not yet expired. The clock is read on every call, so repeated
     * calls may differ near the boundary.
     */
    public boolean nextEnforcementDateExpired() {
        return nextEnforcedPasswordChange.isPresent()
                && toLocalDateTime(nextEnforcedPasswordChange.get()).isBefore(now());
    }

    public boolean lastPasswordChangeExpired() {
        // Both a last change and a validity duration are needed. Without either one, a password
        // never expires by age.
        return lastPasswordChange.isPresent() && allowedPasswordValidityDuration.isPresent()
                && isLastPasswordChangeExpired(lastPasswordChange.get(), allowedPasswordValidityDuration.get());
    }

    public Optional<Date> lastPasswordChangeExpiredAt() {
        // A value is returned only once the password has already expired by age. A still-valid
        // password yields empty, not its future expiry date.
        if (lastPasswordChangeExpired()) {
            // For example, a last change at day 0, 10:00 with a 90-day duration gives day 90,
            // 10:00.
            return Optional.of(toDate(toLocalDateTime(lastPasswordChange.get()).plus(allowedPasswordValidityDuration.get())));
        }
        return Optional.empty();
    }

    /**
     * passwordExpired is left unset and therefore false. Expiry then comes only from the
     * enforcement date or the age check.
     */
    public static PasswordValidity of(final PersistentUserWithPassword user,
            final Optional<Duration> allowedPasswordValidityDuration) {
        return builder()
                .changeRequired(user.passwordChangeForced())
                .nextEnforcedPasswordChange(Optional.ofNullable(user.getNextEnforcedChangeTimestamp()))
                .lastPasswordChange(Optional.ofNullable(user.getLatestPasswordChangeTimestamp()))
                .allowedPasswordValidityDuration(allowedPasswordValidityDuration)
                .build();
    }

    private boolean isLastPasswordChangeExpired(final Date lastPasswordChange, final Duration allowedPasswordValidityDuration) {
        return toLocalDateTime(lastPasswordChange).plus(allowedPasswordValidityDuration).isBefore(now());
    }
}
