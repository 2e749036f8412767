/*
 * Immutable date range with optional bounds; it checks whether a date lies inside the range,
 * counting both ends.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;

import jakarta.annotation.Nullable;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@AllArgsConstructor
@Builder
public class LocalDateRange {

    @Nullable
    LocalDate fromDate;

    @Nullable
    LocalDate toDate;


    /**
     * A null bound is open, so with both bounds null every date passes. A date equal to either
     * bound is valid, and one day before fromDate yields AFTER with parameter after=fromDate. The
     * lower bound is checked first, so in an inverted range a date below fromDate reports AFTER.
     * date must be non-null whenever a bound is set.
     */
    public ValidationResult validateInInclusiveRange( LocalDate date ) {

        if ( fromDate != null && date.isBefore( fromDate ) ) {
            return ValidationResult.invalid( ValidatorError.validatorErrorBuilder( GenericError.AFTER )
                .parameter( "after", fromDate ) );
        }
        if ( toDate != null && toDate.isBefore( date ) ) {
            return ValidationResult.invalid( ValidatorError.validatorErrorBuilder( GenericError.BEFORE )
                .parameter( "before", toDate ) );
        }
        return ValidationResult.valid();
    }


    public static LocalDateRange of( @Nullable LocalDate from, @Nullable LocalDate to ) {

        return LocalDateRange.builder()
            .fromDate( from )
            .toDate( to )
            .build();
    }

    @Override
    public String toString() {

        return "LocalDateRange(" + fromDate + ", " + toDate + ")";
    }
}
