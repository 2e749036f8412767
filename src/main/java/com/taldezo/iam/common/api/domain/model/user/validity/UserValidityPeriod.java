package com.taldezo.iam.common.api.domain.model.user.validity;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import jakarta.annotation.Nullable;

import java.util.Date;

/**
 * A time period in which a user is considered to be valid.
 * <p/>
 * The period is represented by a {@link com.google.common.collect.Range Range<Date>}.
 */
@lombok.EqualsAndHashCode
public final class UserValidityPeriod {

    /**
     * Missing begin or end dates are stored as absent range bounds, not as nulls. Range.all()
     * means no restriction at all.
     */
    private final Range<Date> dateRange;

    /**
     * Either date may be null, which leaves that side of the period open.
     */
    public static UserValidityPeriod create(@Nullable final Date beginDate, @Nullable final Date endDate) {
        return new UserValidityPeriod(beginDate, endDate);
    }
    public static UserValidityPeriod validAlways() {
        return new UserValidityPeriod(null, null);
    }
    public static UserValidityPeriod validFrom(final Date beginDate) {
        Preconditions.checkNotNull(beginDate);
        return new UserValidityPeriod(beginDate, null);
    }

    public static UserValidityPeriod validUntil(final Date endDate) {
        Preconditions.checkNotNull(endDate);
        return new UserValidityPeriod(null, endDate);
    }

    public static UserValidityPeriod validBetween(final Date beginDate, final Date endDate) {
        Preconditions.checkNotNull(beginDate);
        Preconditions.checkNotNull(endDate);
        return new UserValidityPeriod(beginDate, endDate);
    }

    private UserValidityPeriod(@Nullable final Date beginDate, @Nullable final Date endDate) {
        this.dateRange = createDateRange(beginDate, endDate);
    }

    /**
     * Returns {@code true} if the time period contains the specified date.
     *
     * @param date given date
     * @return result
     */
    public boolean contains(final Date date) {
        // Guava rejects a null date with an exception, even when the period is unbounded.
        return this.dateRange.contains(date);
    }

    /**
     * Returns {@code true} if the time period is bound. It is bound, if at least one of its {@link #getBeginDate()
     * begin} or {@link #getEndDate() end date} is defined.
     *
     * @return result
     */
    public boolean isBound() {
        // False only for validAlways(): no begin date and no end date.
        return this.dateRange.hasLowerBound() || this.dateRange.hasUpperBound();
    }

    /**
     * The begin date of this time period. If {@code null} is returned, then no <b>explicit</b> begin date has been
     * specified, i.e. then time starting from the smallest possible date should be considered to be contained in the
     * time period.
     *
     * @return result
     */
    @Nullable
    public Date getBeginDate() {
        // Range throws IllegalStateException when an endpoint is read without a bound, hence the
        // check before lowerEndpoint.
        return this.dateRange.hasLowerBound() ? this.dateRange.lowerEndpoint() : null;
    }

    /**
     * The end date of this time period. If {@code null} is returned, then no <b>explicit</b> end date has been
     * specified, i.e. then time until the biggest possible date should be considered to be contained in the time
     * period.
     *
     * @return result
     */
    @Nullable
    public Date getEndDate() {
        return this.dateRange.hasUpperBound() ? this.dateRange.upperEndpoint() : null;
    }

    /**
     * Unlike withValidityUntil, a null beginDate is not rejected here; it simply removes the lower
     * bound.
     */
    public UserValidityPeriod withValidityFrom(final Date beginDate) {
        return new UserValidityPeriod(beginDate, getEndDate());
    }

    public UserValidityPeriod withoutValidityFrom() {
        return new UserValidityPeriod(null, getEndDate());
    }

    public UserValidityPeriod withValidityUntil(final Date endDate) {
        Preconditions.checkNotNull(endDate);
        return new UserValidityPeriod(getBeginDate(), endDate);
    }

    public UserValidityPeriod withoutValidityUntil() {
        return new UserValidityPeriod(getBeginDate(), null);
    }

    private Range<Date> createDateRange(@Nullable final Date beginDate, @Nullable final Date endDate) {
        Range<Date> range = Range.all();
        if ((beginDate != null) || (endDate != null)) {
            if (beginDate == null) {
                // atMost includes the end instant itself; atLeast below likewise includes the
                // begin instant.
                range = Range.atMost(endDate);
            } else if (endDate == null) {
                range = Range.atLeast(beginDate);
            } else {
                // Closed range, so the begin and end instants themselves are valid. Guava throws
                // IllegalArgumentException here when beginDate is after endDate.
                range = Range.closed(beginDate, endDate);
            }
        }
        return range;
    }

    public String getDescription() {
        if ((getBeginDate() == null) && (getEndDate() == null)) {
            return "valid";
        }

        if ((getBeginDate() == null) && (getEndDate() != null)) {
            // %1$tF %1$tT prints the same date as yyyy-MM-dd HH:mm:ss, using the JVM's default
            // time zone.
            return String.format("valid until '%1$tF %1$tT'", getEndDate());
        } else if ((getBeginDate() != null) && (getEndDate() == null)) {
            return String.format("valid from '%1$tF %1$tT'", getBeginDate());
        } else {
            return String.format("valid from '%1$tF %1$tT' to '%2$tF %2$tT'", getBeginDate(), getEndDate());
        }
    }

}
