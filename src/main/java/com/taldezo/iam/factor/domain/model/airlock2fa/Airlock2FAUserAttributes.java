package com.taldezo.iam.factor.domain.model.airlock2fa;

import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountStatus.DISABLED;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountStatus.ENABLED;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountStatus.ENABLED_WITH_BYPASS;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountStatus.LOCKED;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountStatus.PERMANENTLY_DISABLED;
import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import java.util.Date;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

/**
 * Attributes of an Airlock 2FA account.
 */
@FieldDefaults(level = PRIVATE, makeFinal = true)
@AllArgsConstructor(access = PRIVATE)
@Builder
@Getter
public class Airlock2FAUserAttributes {

    /**
     * Airlock 2FA user's display name.
     */
    @NonNull
    Optional<String> displayName;

    /**
     * Time at which account was created.
     */
    @NonNull
    Date createdAt;

    /**
     * Time at which the account was updated.
     */
    @NonNull
    Date updatedAt;

    /**
     * The amount of failed authentication attempts for this Airlock 2FA account.
     */
    int failedAttempts;

    /**
     * The Airlock 2FA account max failed attempts.
     */
    int maxFailedAttempts;

    /**
     * Airlock 2FA account allowed factors.
     */
    @NonNull
    Airlock2FAFactorSet allowedFactors;

    /**
     * The Airlock 2FA account status.
     */
    @NonFinal
    Optional<Airlock2FAAccountStatus> status;

    /**
     * An empty status means no status is set, so every is-check returns false.
     */
    public boolean isLocked() {
        return status.map(s -> s == LOCKED).orElse(false);
    }

    public boolean isEnabled() {
        // ENABLED_WITH_BYPASS also counts as enabled.
        return status.map(s -> s == ENABLED || s  == ENABLED_WITH_BYPASS).orElse(false);
    }

    public boolean isDisabled() {
        // PERMANENTLY_DISABLED also counts as disabled, so lock and unlock reject both of these
        // states.
        return status.map(s -> s == DISABLED || s == PERMANENTLY_DISABLED).orElse(false);
    }

    public boolean isPermanentlyDisabled() {
        return status.map(s -> s == PERMANENTLY_DISABLED).orElse(false);
    }

    /**
     * Only disabled states are rejected. Locking an account that is already locked is allowed and
     * leaves it locked.
     */
    public void lock() {
        if(isDisabled()) {
            throw new ViolationException("Cannot lock Airlock 2FA account in disabled state.");
        }
        status = Optional.of(LOCKED);
    }

    public void unlock() {
        if(isDisabled()) {
            throw new ViolationException("Cannot unlock Airlock 2FA account in disabled state.");
        }
        // Unlocking clears the status rather than setting ENABLED, so isEnabled() returns false
        // afterwards.
        status = Optional.empty();
    }

    public boolean hasStatus(Airlock2FAAccountStatus accountStatus) {
        return status.isPresent() && status.get() == accountStatus;
    }

}
