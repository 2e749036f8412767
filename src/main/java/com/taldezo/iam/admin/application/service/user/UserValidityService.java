package com.taldezo.iam.admin.application.service.user;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidity;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidityPeriod;
import com.taldezo.iam.common.application.service.validation.DateRangeValidator;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Date;

/**
 * Manages the user's validity.
 */
public class UserValidityService {
    private final UserStore userStore;
    private final TimeProvider timeProvider;
    private final SigningLogger signingLogger;

    /**
     * Reads and writes go to the user store bound under the name MANAGED_USERS_STORE.
     */
    @Inject
    public UserValidityService(@Named("MANAGED_USERS_STORE") UserStore userStore,
            TimeProvider timeProvider, SigningLogger logger) {
        this.userStore = userStore;
        this.timeProvider = timeProvider;
        this.signingLogger = logger;
    }

    /**
     * @return true if the user is valid now and false if the user is invalid
     */
    public boolean isValidNow(String userId) {
        // The check instant comes from the TimeProvider, not the system clock, so whatever time it
        // supplies decides the result.
        return getUserValidity(userId).isValidAt(timeProvider.getCurrentTime());
    }

    /**
     * Obtains the validity of the specified user.
     */
    public UserValidity getUserValidity(String userId) {
        // A null userId fails here with a NullPointerException before the store is queried.
        Preconditions.checkNotNull(userId);

        PersistentUser user = userStore.getByIdentity(userId);

        return user.getUserValidity();
    }

    /**
     * Sets the given user to be valid between the specified dates.
     */
    public void setValidBetween(String userId, Date beginDate, Date endDate) {
        Preconditions.checkNotNull(userId);
        Preconditions.checkNotNull(beginDate);
        Preconditions.checkNotNull(endDate);

        PersistentUser user = userStore.getByIdentity(userId);
        // The new period is applied to the user's current validity rather than to a freshly built
        // one.
        user.setUserValidity(user.getUserValidity()
                .withUserValidityPeriod(UserValidityPeriod.validBetween(beginDate, endDate)));
        // Persisted before logging, so the signing log only records a change whose update returned
        // normally.
        userStore.update(user);

        // %tF prints only the year-month-day part of each Date, so the time of day is not logged.
        signingLogger.log("set user \"%s\" to be valid from %tF until %tF", userId, beginDate, endDate);
    }

    /**
     * Sets the given validity period for the given user. Passing null means period is unbounded.
     *
     * @param userId   the user
     * @param beginDate the start date; null if unbounded start
     * @param endDate   the end date; null if unbounded end
     */
    public void setNullableValidityPeriod(String userId, @Nullable Date beginDate, @Nullable Date endDate) {
        // Unlike setValidBetween, both dates may be null and are handed to
        // UserValidityPeriod.create as given.
        Preconditions.checkNotNull(userId);

        PersistentUser user = userStore.getByIdentity(userId);

        UserValidity oldValidity = user.getUserValidity();

        user.setUserValidity(
                oldValidity.withUserValidityPeriod(UserValidityPeriod.create(beginDate, endDate)));

        userStore.update(user);

        // The Formatter prints "null" for a null date, so an unbounded side appears as "null" in
        // the log.
        signingLogger.log("set user \"%s\" to be valid from %tF until %tF", userId, beginDate, endDate);
    }

    /**
     * Validates if date range provided by 'beginDate' and 'endDate' is valid.
     * @param beginDate the start date; null if unbounded start
     * @param endDate   the end date; null if unbounded end
     * @return the validation result
     */
    public ValidationResult validate(@Nullable Date beginDate, @Nullable Date endDate) {
        // Both bounds are optional; "from" and "until" are the field names used in any reported
        // error. A new validator is built on every call.
        Validator<DateRange> validator = DateRangeValidator.builder()
            .mandatoryFrom(false)
            .mandatoryTo(false)
            .fromFieldName("from")
            .toFieldName("until")
            .build();
        return validator.validate(DateRange.of(beginDate, endDate));
    }

    /**
     * Enables the specified user.
     *
     * @param userId the user ID
     */
    public void enable(String userId) {
        // Like the other mutators, this loads, modifies, persists and then logs.
        Preconditions.checkNotNull(userId);

        PersistentUser user = userStore.getByIdentity(userId);
        UserValidity userValidity = user.getUserValidity().withUserEnabled();
        user.setUserValidity(userValidity);

        userStore.update(user);

        signingLogger.log("enabled user \"%s\"", userId);
    }

    /**
     * Disables the specified user.
     *
     * @param userId the user ID
     */
    public void disable(String userId) {
        Preconditions.checkNotNull(userId);

        PersistentUser user = userStore.getByIdentity(userId);
        UserValidity userValidity = user.getUserValidity().withUserDisabled();
        user.setUserValidity(userValidity);

        userStore.update(user);

        signingLogger.log("disabled user \"%s\"", userId);
    }

    /**
     * Returns whether the specified user is enabled.
     *
     * @param userId the user ID
     * @return true if the user is enabled
     */
    public boolean isEnabled(String userId) {
        // Reports the enabled flag only; no time from the TimeProvider is involved, unlike
        // isValidNow.
        return getUserValidity(userId).isUserEnabled();
    }

    /**
     * Sets the user to be valid from the specified date. This leaves the old valid until date as is.
     *
     * @param userId  the user
     * @param date the date from which on the user is valid
     */
    public void setValidFrom(String userId, Date date) {
        Preconditions.checkNotNull(userId);
        Preconditions.checkNotNull(date);

        PersistentUser user = userStore.getByIdentity(userId);

        // The old period supplies the until bound that is kept unchanged.
        UserValidityPeriod oldPeriod = user.getUserValidity().getUserValidityPeriod();

        user.setUserValidity(user.getUserValidity()
                .withUserValidityPeriod(oldPeriod.withValidityFrom(date)));

        userStore.update(user);

        signingLogger.log("set user \"%s\" to be valid from %tF", userId, date);
    }

    /**
     * Resets validity from date to unbounded.
     *
     * @param userId  the user
     */
    public void resetValidFrom(String userId) {
        Preconditions.checkNotNull(userId);

        PersistentUser user = userStore.getByIdentity(userId);

        // Only the from bound is dropped; the until bound of the old period carries over.
        UserValidityPeriod oldPeriod = user.getUserValidity().getUserValidityPeriod();

        user.setUserValidity(user.getUserValidity()
                .withUserValidityPeriod(oldPeriod.withoutValidityFrom()));

        userStore.update(user);

        signingLogger.log("reset date from which on user \"%s\" is valid", userId);
    }

    /**
     * Sets the user to be valid until the specified date. This leaves the old valid from date as is.
     */
    public void setValidUntil(String userId, Date date) {
        Preconditions.checkNotNull(userId);
        Preconditions.checkNotNull(date);

        PersistentUser user = userStore.getByIdentity(userId);

        // The old period supplies the from bound that is kept unchanged.
        UserValidityPeriod oldPeriod = user.getUserValidity().getUserValidityPeriod();

        user.setUserValidity(user.getUserValidity()
                .withUserValidityPeriod(oldPeriod.withValidityUntil(date)));

        // In this method the log entry is written before the update, so it is present even if the
        // update then throws.
        signingLogger.log("set user \"%s\" to be valid until %tF", userId, date);
        userStore.update(user);
    }

    /**
     * Resets validity until date to unbounded.
     */
    public void resetValidUntil(String userId) {
        Preconditions.checkNotNull(userId);

        PersistentUser user = userStore.getByIdentity(userId);

        // Only the until bound is dropped; the from bound of the old period carries over.
        UserValidityPeriod oldPeriod = user.getUserValidity().getUserValidityPeriod();
        user.setUserValidity(user.getUserValidity()
                .withUserValidityPeriod(oldPeriod.withoutValidityUntil()));

        userStore.update(user);

        signingLogger.log("reset date until user \"%s\" is valid", userId);
    }

    @SuppressFBWarnings(justification = "generated code")
    public static UserValidityServiceBuilder builder() {
        return new UserValidityServiceBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static class UserValidityServiceBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private UserStore userStore;
        @SuppressFBWarnings(justification = "generated code")
        private TimeProvider timeProvider;
        @SuppressFBWarnings(justification = "generated code")
        private SigningLogger signingLogger;

        @SuppressFBWarnings(justification = "generated code")
        UserValidityServiceBuilder() {}

        @SuppressFBWarnings(justification = "generated code")
        public UserValidityServiceBuilder userStore(UserStore userStore) {
            this.userStore = userStore;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public UserValidityServiceBuilder timeProvider(TimeProvider timeProvider) {
            this.timeProvider = timeProvider;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public UserValidityServiceBuilder signingLogger(SigningLogger signingLogger) {
            this.signingLogger = signingLogger;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public UserValidityService build() {
            // Fields never set on the builder reach the constructor as null, and the constructor
            // does not check them.
            return new UserValidityService(userStore, timeProvider, signingLogger);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            // Includes each collaborator's own toString output.
            return "UserValidityService.UserValidityServiceBuilder(userStore=" + userStore + ", timeProvider="
                    + timeProvider + ", signingLogger=" + signingLogger + ")";
        }
    }
}
