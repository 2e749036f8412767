/*
 * Turns a filter value of the form from..to into one bound on a user date field. Depending on
 * isFromDate, the result requires the field to lie after the parsed from date or before the parsed
 * to date. Covering both ends of a range therefore takes two instances with opposite flags.
 */
package com.taldezo.iam.common.application.query.restriction;

import com.taldezo.iam.base.api.domain.model.store.query.DateField;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.query.FilterData;
import com.taldezo.iam.core.misc.util.DateRange;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Optional;

@AllArgsConstructor
public class DateRangeRestrictionProvider implements QueryFilterRestrictionProvider {

    private static final String DOT_DOT = "..";

    @Getter
    private String property;

    private DateField<PersistentUser> field;

    private DateFormat dateFormat;

    /**
     * True selects the from side, which gives an after restriction; false selects the to side,
     * which gives a before restriction.
     */
    private boolean isFromDate;

    @Override
    public Optional<Restriction> getRestriction(final FilterData filterData) {
        final String value = filterData.getCondition().getValue();
        if (Strings.isNullOrEmpty(value) || !value.contains(DOT_DOT)) {
            return Optional.empty();
        }
        final Iterable<String> values = Splitter.on(DOT_DOT).split(value);
        // Splitting on ".." keeps empty parts, so "2021-01-01.." gives two parts with an empty
        // second one. A value with two separators, such as "a..b..c", gives three parts and is
        // rejected.
        if (Iterables.size(values) != 2) {
            return Optional.empty();
        }
        final Iterator<String> dateStrings = values.iterator();
        final String fromDateString = dateStrings.next();
        final String toDateString = dateStrings.next();
        final DateRange range = dateRange(fromDateString, toDateString);

        // Only the side picked by isFromDate is checked, so a missing end on the other side does
        // not stop this provider from returning a restriction.
        if (isFromDate) {
            if (range.getFromInstant() == null) {
                return Optional.empty();
            }
            return Optional.of(field.after(range.getFromDate()));
        } else {
            if (range.getToInstant() == null) {
                return Optional.empty();
            }
            return Optional.of(field.before(range.getToDate()));
        }
    }

    private DateRange dateRange(final String fromDate, final String toDate) {
        return new DateRange(toDate(fromDate), toDate(toDate));
    }

    /**
     * Returns null for a blank part or for one the configured format cannot parse, so a malformed
     * end is handled like a missing one instead of throwing.
     */
    private Date toDate(final String date) {
        if (Strings.isNullOrEmpty(date)) {
            return null;
        }
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
