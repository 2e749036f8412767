/*
 * Holds an optional start and end instant and tests whether a moment lies between them, bounds
 * included, where a null bound leaves that side open. The Date constructor, of and the Date
 * getters convert through Dates, so callers can use either java.util.Date or Instant. Both
 * isInInclusiveRange overloads delegate to validateInInclusiveRange, which is the only place the
 * bounds are compared.
 */
package com.taldezo.iam.core.misc.util;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.misc.date.Dates;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.time.Instant;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Simple container for a date range. Either <code>fromDate</code> or <code>toDate</code> (or both) may be missing (=include all)
 */
@Value
@AllArgsConstructor
@Builder(setterPrefix = "set")
public class DateRange implements Serializable {
    
    @Nullable
    private Instant fromInstant;
    
    @Nullable
    private Instant toInstant;
    
    public DateRange(@Nullable Date fromDate, @Nullable Date toDate) {
        this.fromInstant = Dates.toInstant(fromDate);
        this.toInstant = Dates.toInstant(toDate);
    }

    public static DateRange openRange() {
        // The cast selects the Instant constructor; with two bare nulls the call would be
        // ambiguous between the Date and Instant constructors.
        return new DateRange((Instant) null, null);

    }
    
    public static DateRange of(Date from, Date to) {
        return ofInstants(Dates.toInstant(from), Dates.toInstant(to));
    }
    
    public static DateRange ofInstants(Instant from, Instant to) {
        return new DateRange(from, to);
    }
    
    public Date getFromDate() {
        return Dates.toDate(fromInstant);
    }
    
    public Date getToDate() {
        return Dates.toDate(toInstant);
    }
    
    public boolean isInInclusiveRange(Date date) {
        return validateInInclusiveRange(Dates.toInstant(date)).isValid();
    }

    public boolean isInInclusiveRange(Instant instant) {
        return validateInInclusiveRange(instant).isValid();
    }

    /**
     * The lower bound is checked first and equal instants pass, e.g. for 10:00 to 12:00, 12:00 is
     * valid while 12:01 yields BEFORE with before=12:00. A null instant throws once any bound is
     * set.
     */
    public ValidationResult validateInInclusiveRange(Instant instant) {
        if (fromInstant != null && instant.isBefore(fromInstant)) {
            return ValidationResult
                    .invalid(ValidatorError.validatorErrorBuilder(GenericError.AFTER).parameter("after", fromInstant));
        }
        if (toInstant != null && instant.isAfter(toInstant)) {
            return ValidationResult
                    .invalid(ValidatorError.validatorErrorBuilder(GenericError.BEFORE).parameter("before", toInstant));
        }
        return ValidationResult.valid();
    }

    /**
     * True only when neither side of the range is open.
     */
    public boolean bothDatesSet() {
        return fromInstant != null && toInstant != null;
    }
    
    @Override
    public String toString() {
        return "DateRange(" + fromInstant + ", " + toInstant + ")";
    }
}
