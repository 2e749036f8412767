/*
 * Carries one user's login statistics as an immutable value, created through a Lombok builder. The
 * getters for the nullable dates and the lock reason are written by hand to return Optional, and
 * Lombok generates the getters for the rest. Equality reads the fields directly rather than going
 * through those Optional getters.
 */
package com.taldezo.iam.flow.shared.domain.model.user;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;

import java.util.Date;
import java.util.Optional;

/**
 * This is a "plain old java object" that contains a user's login statistics. It has no logic, and is used as data transfer object only.
 */
@Value
@Builder
@EqualsAndHashCode(doNotUseGetters = true)
public class UserLoginStatistics {

    /**
     * Unset dates are stored as null; their getters below turn null into Optional.empty().
     */
    private Date latestSuccessfulLogin;
    private Date secondLatestSuccessfulLogin;
    private Date firstLogin;
    private Date latestLoginAttempt;
    /**
     * Primitive counters and flags become 0 or false when the builder leaves them unset.
     */
    private int totalLogins;
    private int failedLogins;
    private int failedLoginsBeforeLatestSuccessfulLogin;
    private Date selfRegistrationDate;
    private Date latestUnlockAttempt;
    private int unlockAttempts;
    private Date lockDate;
    private String lockReason;
    private boolean selfRegistered;
    private boolean locked;
    private boolean valid;
    private Date validFrom;
    private Date validTo;

    /**
     * With this method present, Lombok generates no getter of its own for the field.
     */
    public Optional<Date> getLatestSuccessfulLogin() {
        return Optional.ofNullable(latestSuccessfulLogin);
    }

    public Optional<Date> getSecondLatestSuccessfulLogin() {
        return Optional.ofNullable(secondLatestSuccessfulLogin);
    }

    public Optional<Date> getFirstLogin() {
        return Optional.ofNullable(firstLogin);
    }

    public Optional<Date> getLatestLoginAttempt() {
        return Optional.ofNullable(latestLoginAttempt);
    }

    public Optional<Date> getSelfRegistrationDate() {
        return Optional.ofNullable(selfRegistrationDate);
    }

    public Optional<Date> getLockDate() {
        return Optional.ofNullable(lockDate);
    }

    public Optional<Date> getLatestUnlockAttempt() {
        return Optional.ofNullable(latestUnlockAttempt);
    }

    public Optional<String> getLockReason() {
        return Optional.ofNullable(lockReason);
    }

    public Optional<Date> getValidFrom() {
        return Optional.ofNullable(validFrom);
    }

    public Optional<Date> getValidTo() {
        return Optional.ofNullable(validTo);
    }
}
