package com.taldezo.iam.common.api.domain.model.user.validity;

import com.google.common.base.Preconditions;

import java.util.Date;

/**
 * Value representing the validity of a user.
 * <p/>
 * A user is valid, if it is {@link #isUserEnabled() enabled}
 * and the current date is {@link UserValidityPeriod#contains(java.util.Date) included} in the
 * specified time period.
 */
@lombok.EqualsAndHashCode
public final class UserValidity {

    private final boolean userEnabled;
    private final UserValidityPeriod userValidityPeriod;

    /**
     * periodRestriction must not be null; pass validAlways() for an unrestricted period.
     */
    public static UserValidity create(final boolean enabled, final UserValidityPeriod periodRestriction) {
        return new UserValidity(enabled, periodRestriction);
    }

    public static UserValidity enabled() {
        return new UserValidity(true, UserValidityPeriod.validAlways());
    }

    public static UserValidity disabled() {
        return new UserValidity(false, UserValidityPeriod.validAlways());
    }

    public static UserValidity validFrom(final Date beginDate) {
        return new UserValidity(true, UserValidityPeriod.validFrom(beginDate));
    }

    public static UserValidity validTo(final Date endDate) {
        // validUntil rejects a null endDate, so this throws rather than producing an open end.
        return new UserValidity(true, UserValidityPeriod.validUntil(endDate));
    }

    public static UserValidity validBetween(final Date beginDate, final Date endDate) {
        return new UserValidity(true, UserValidityPeriod.validBetween(beginDate, endDate));
    }

    private UserValidity(final boolean userEnabled, final UserValidityPeriod userValidityPeriod) {
        this.userEnabled = userEnabled;
        // A null period is rejected. "No time restriction" is expressed by
        // UserValidityPeriod.validAlways(), an unbounded range.
        this.userValidityPeriod = Preconditions.checkNotNull(userValidityPeriod);
    }

    /**
     * Determines whether the date/time is valid, specified by this {@link UserValidity}.
     *
     * @param time The time to compare against.
     * @return False, if the user has been disabled, or the specified time period
     * does not {@link UserValidityPeriod#contains(java.util.Date) contain} the specified time. Otherwise true.
     */
    public boolean isValidAt(final Date time) {
        // Both conditions must hold. A disabled user is invalid even inside the period, and an
        // enabled user is invalid outside it.
        return this.userEnabled && this.userValidityPeriod.contains(time);
    }

    /**
     * @see #isValidAt(Date)
     * Determines whether user is valid
     *
     * @return result
     */
    public boolean isValid() {
        // Evaluated against the current clock on each call, so the result can change over time
        // without any change to this object.
        return isValidAt(new Date());
    }

    /**
     * @return Specifies if a user is generally enabled or disabled.
     */
    public boolean isUserEnabled() {
        return this.userEnabled;
    }

    /**
     * @return Specifies the time period in which a user is valid.
     */
    public UserValidityPeriod getUserValidityPeriod() {
        return this.userValidityPeriod;
    }

    /**
     * Instances are immutable. These methods return a copy that keeps the other field unchanged.
     */
    public UserValidity withUserEnabled() {
        return new UserValidity(true, getUserValidityPeriod());
    }

    public UserValidity withUserDisabled() {
        return new UserValidity(false, getUserValidityPeriod());
    }

    public UserValidity withUserValidityPeriod(final UserValidityPeriod aUserValidityPeriod) {
        return new UserValidity(isUserEnabled(), aUserValidityPeriod);
    }

    public String getDescription() {
        return String.format("User is %s and %s.", this.userEnabled ? "enabled" : "disabled",
                this.userValidityPeriod.getDescription());
    }


}
