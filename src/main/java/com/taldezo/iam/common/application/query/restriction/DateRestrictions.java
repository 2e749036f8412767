/*
 * Factory methods that build restriction providers for two login statistics from the user schema:
 * last successful login and last login attempt. Each statistic has a period variant with one
 * provider. It also has a range variant with two providers that share one property name, one
 * bounding the start and one the end. A single from..to value can therefore produce up to two
 * restrictions.
 */
package com.taldezo.iam.common.application.query.restriction;

import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;

public final class DateRestrictions {
    private DateRestrictions() {
    }

    public static List<QueryFilterRestrictionProvider> latestSuccessfulLoginPeriod(final UserSchema schema) {
        return Lists.newArrayList(new DatePeriodRestrictionProvider("last-successful-login",
            schema.statistics().latestSuccessfulLogin()));
    }

    public static List<QueryFilterRestrictionProvider> latestSuccessfulLoginRange(final UserSchema schema,
        final DateFormat dateFormat) {
        final List<QueryFilterRestrictionProvider> ranges = new LinkedList<>();
        // The true flag makes this entry the lower bound, after the from date. The next entry,
        // with false, supplies the upper bound, before the to date, and the same DateFormat parses
        // both ends.
        ranges.add(new DateRangeRestrictionProvider("last-successful-login", schema.statistics().latestSuccessfulLogin(),
            dateFormat, true));
        ranges.add(new DateRangeRestrictionProvider("last-successful-login",
            schema.statistics().latestSuccessfulLogin(), dateFormat, false));
        return ranges;
    }

    public static List<QueryFilterRestrictionProvider> latestLoginAttemptPeriod(final UserSchema schema) {
        return Lists.newArrayList(new DatePeriodRestrictionProvider("last-login-attempt",
            schema.statistics().latestLoginAttempt()));
    }

    public static List<QueryFilterRestrictionProvider> latestLoginAttemptRange(final UserSchema schema,
        final DateFormat dateFormat) {
        final List<QueryFilterRestrictionProvider> ranges = new LinkedList<>();
        ranges.add(new DateRangeRestrictionProvider("last-login-attempt", schema.statistics().latestLoginAttempt(),
            dateFormat, true));
        ranges.add(new DateRangeRestrictionProvider("last-login-attempt", schema.statistics().latestLoginAttempt(),
            dateFormat, false));
        return ranges;
    }
}
